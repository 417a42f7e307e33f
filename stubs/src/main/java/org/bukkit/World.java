// Stand-in for the Bukkit API, written from the calls EnderWatch makes; not the real API.
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;

public class World {

    private final String        name;
    private final NamespacedKey key;
    private final Map<List<Integer>, Block> blocks = new HashMap<>();

    public World(String name, String key) {
        this.name = name;
        this.key  = new NamespacedKey("minecraft", key);
    }

    public String getName()               { return name; }
    /** The dimension key that /execute in takes. */
    public NamespacedKey getKey()         { return key; }

    /** A block never set is air. */
    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), k -> new Block(this, x, y, z));
    }
}
