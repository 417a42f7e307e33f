package com.renledex.enderwatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Tracks crop/vine/sugar-cane breaks per player in a configurable grace window.
 * If the player replants within the radius before the window expires, the pending
 * entries are discarded. If no replant occurs, the remaining entries are handed
 * to the grief listener as one batched incident.
 *
 * Default grace window: 3600 ticks. Default radius: 6 blocks.
 */
public class CropBreakTracker {

    private final EnderWatch plugin;

    // One pending list per player UUID.
    private final Map<String, List<PendingCrop>> pending = new HashMap<>();
    /**
     * UUIDs that already have a flush task, so a player gets one task per window no matter how
     * many crops they break.
     */
    private final Set<String> flushScheduled = new HashSet<>();

    // ── Material sets ─────────────────────────────────────────────────────────

    /** Mature/crop materials that trigger tracking. */
    public static final Set<Material> CROP_MATERIALS = buildMaterials(
        "WHEAT", "CARROTS", "POTATOES", "BEETROOTS",
        "MELON", "PUMPKIN",
        "NETHER_WART", "COCOA", "SWEET_BERRY_BUSH",
        "SUGAR_CANE", "BAMBOO",
        "CAVE_VINES_PLANT", "CAVE_VINES"
    );

    /**
     * All materials that count as a valid replant — mature crops or seeds.
     * Seeds (WHEAT_SEEDS, CARROT, etc.) are not in CROP_MATERIALS but placing
     * them back is just as valid as planting the mature block.
     */
    public static final Set<Material> REPLANT_MATERIALS = buildMaterials(
        "WHEAT_SEEDS", "CARROT", "POTATO", "BEETROOT_SEEDS",
        "MELON_SEEDS", "PUMPKIN_SEEDS", "NETHER_WART",
        "SWEET_BERRIES", "SUGAR_CANE", "BAMBOO",
        "COCOA_BEANS", "GLOW_BERRIES",
        // also count placing mature crop blocks
        "WHEAT", "CARROTS", "POTATOES", "BEETROOTS"
    );

    /**
     * Names the running server does not know resolve to null and are skipped, so the sets hold
     * only real materials and cannot be modified.
     */
    private static Set<Material> buildMaterials(String... names) {
        Set<Material> set = EnumSet.noneOf(Material.class);
        for (String name : names) {
            Material m = Material.getMaterial(name);
            if (m != null) set.add(m);
        }
        return Collections.unmodifiableSet(set);
    }

    public CropBreakTracker(EnderWatch plugin) {
        this.plugin = plugin;
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /** Records a broken crop and schedules a flush for the player if none is pending. */
    public synchronized void addPending(Player player, Location loc, String cropName) {
        String uuid = player.getUniqueId().toString();
        // The window counts from the first break, because later breaks join the task already
        // scheduled. 3600 ticks is three minutes at 20 ticks per second.
        long   windowTicks = plugin.getConfig().getLong("crops.replant-grace-ticks", 3600L);

        List<PendingCrop> list = pending.computeIfAbsent(uuid, k -> new ArrayList<>());
        list.add(new PendingCrop(uuid, player.getName(), loc, cropName));

        if (!flushScheduled.contains(uuid)) {
            flushScheduled.add(uuid);
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> flush(uuid, list), windowTicks);
        }
    }

    private synchronized void flush(String uuid, List<PendingCrop> list) {
        // A task from before clearPlayer finds no list, or the newer one with its own task, and
        // leaves it alone.
        if (pending.get(uuid) != list) return;
        // Cleared first so that any break after this flush schedules a new task.
        flushScheduled.remove(uuid);
        pending.remove(uuid);
        // Nothing is reported if replants emptied the list.
        if (list.isEmpty()) return;
        plugin.getGriefListener().fireBatchedCropIncident(list);
    }

    /** Discards pending crops of any player within the replant radius of the given location. */
    public synchronized void onReplant(Location replantLoc) {
        double radius   = plugin.getConfig().getDouble("crops.replant-radius", 6.0);
        // Squared distances avoid a square root. Example: radius 6 gives 36, so a crop 3 east and
        // 5 south (9 + 25 = 34) is discarded.
        double radiusSq = radius * radius;
        String world    = replantLoc.getWorld() != null ? replantLoc.getWorld().getName() : "";

        // Every player's entries are checked, not just the replanter's. Height is ignored; only x
        // and z count. Emptied lists stay in the map until flush removes them.
        for (List<PendingCrop> list : pending.values()) {
            list.removeIf(pc -> {
                if (!pc.world.equals(world)) return false;
                double dx = pc.x - replantLoc.getBlockX();
                double dz = pc.z - replantLoc.getBlockZ();
                return (dx * dx + dz * dz) <= radiusSq;
            });
        }
    }

    /** Cancels pending entries for a specific player. */
    public synchronized void clearPlayer(String uuid) {
        // The scheduled task still runs, but it finds its list gone and returns.
        pending.remove(uuid);
        flushScheduled.remove(uuid);
    }

    // ── Inner class ───────────────────────────────────────────────────────────

    public static class PendingCrop {
        public final String uuid;
        public final String playerName;
        public final String world;
        public final int    x, y, z;
        public final String cropName;
        public final long   timestamp;

        public PendingCrop(String uuid, String playerName, Location loc, String cropName) {
            this.uuid       = uuid;
            this.playerName = playerName;
            this.world      = loc.getWorld() != null ? loc.getWorld().getName() : "?";
            this.x          = loc.getBlockX();
            this.y          = loc.getBlockY();
            this.z          = loc.getBlockZ();
            this.cropName   = cropName;
            this.timestamp  = System.currentTimeMillis();
        }
    }
}
