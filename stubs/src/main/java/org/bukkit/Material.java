// Stand-in for the Bukkit API, written from the calls EnderWatch makes; not the real API.
package org.bukkit;

/** The materials EnderWatch names, and a few ordinary ones to play with; a number is a crop's maximum age. */
public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, FARMLAND, SAND, COBBLESTONE, OAK_LOG, OBSIDIAN, NETHERRACK, DISPENSER, TNT,
    FLINT_AND_STEEL, FIRE_CHARGE, LAVA_BUCKET, WATER_BUCKET,
    WHEAT(7), CARROTS(7), POTATOES(7), BEETROOTS(3), MELON, PUMPKIN, NETHER_WART(3), COCOA(2),
    SWEET_BERRY_BUSH(3), SUGAR_CANE(15), BAMBOO(1), CAVE_VINES_PLANT, CAVE_VINES(25),
    WHEAT_SEEDS, CARROT, POTATO, BEETROOT_SEEDS, MELON_SEEDS, PUMPKIN_SEEDS, SWEET_BERRIES, COCOA_BEANS,
    GLOW_BERRIES;

    private final int maxAge;

    Material()           { this(0); }
    Material(int maxAge) { this.maxAge = maxAge; }

    /** Zero for a block that does not grow. */
    public int getMaxAge() { return maxAge; }

    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
