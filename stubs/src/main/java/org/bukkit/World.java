// Stand-in for the Bukkit API, written from the calls EnderWatch makes; not the real API.
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;

public class World {

    public enum Environment { NORMAL, NETHER, THE_END }

    private final String      name;
    private final Environment environment;
    private final Map<List<Integer>, Block> blocks = new HashMap<>();

    public World(String name, Environment environment) {
        this.name        = name;
        this.environment = environment;
    }

    public String getName()               { return name; }
    public Environment getEnvironment()   { return environment; }

    /** A block never set is air. */
    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), k -> new Block(this, x, y, z));
    }
}
