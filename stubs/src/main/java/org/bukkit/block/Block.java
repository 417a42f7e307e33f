// Stand-in for the Bukkit API, written from the calls EnderWatch makes; not the real API.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;

public class Block {

    private final World world;
    private final int   x, y, z;
    private Material    type = Material.AIR;
    private int         age;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x     = x;
        this.y     = y;
        this.z     = z;
    }

    public Material getType()      { return type; }
    public int getAge()            { return age; }
    public Location getLocation()  { return new Location(world, x, y, z); }
    public Block getRelative(BlockFace face) { return world.getBlockAt(x, y + face.getModY(), z); }

    public void setType(Material type, int age) {
        this.type = type;
        this.age  = age;
    }

    /** Ageable for a material that grows, plain data otherwise. */
    public BlockData getBlockData() {
        if (type.getMaxAge() == 0) return new BlockData() {};
        return new Ageable() {
            public int getAge()        { return age; }
            public int getMaximumAge() { return type.getMaxAge(); }
        };
    }
}
