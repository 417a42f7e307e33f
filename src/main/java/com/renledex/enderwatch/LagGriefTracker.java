package com.renledex.enderwatch;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Tracks sliding windows of event timestamps for each player UUID to detect spam.
 */
public class LagGriefTracker {

    private final EnderWatch plugin;

    private final Map<String, ArrayDeque<Long>> entitySpawnWindows = new HashMap<>();

    private final Map<String, ArrayDeque<Long>> blockBreakWindows = new HashMap<>();

    // Block-type counts (e.g. "Stone x8") since the last drained summary,
    // used for the breakdown in the alert hover tooltip.
    private final Map<String, Map<String, Integer>> blockBreakTypes = new HashMap<>();

    /**
     * Each deque is capped here, so a threshold above 200 can never be reached.
     */
    private static final int MAX_DEQUE_SIZE = 200;

    public LagGriefTracker(EnderWatch plugin) {
        this.plugin = plugin;
    }

    /** Returns true if a threshold crossing occurred and an alert should fire. */
    public boolean recordEntitySpawn(Player player) {
        return record(entitySpawnWindows, player.getUniqueId().toString(),
                plugin.getConfig().getLong("lag-grief.entity-spawn-window-ms", 10_000),
                plugin.getConfig().getInt("lag-grief.entity-spawn-threshold", 20));
    }

    /** Returns true if a threshold crossing occurred. */
    public boolean recordBlockBreak(Player player, Material material) {
        String uuid = player.getUniqueId().toString();
        long windowMs = plugin.getConfig().getLong("lag-grief.block-break-window-ms", 5_000);
        int threshold = plugin.getConfig().getInt("lag-grief.block-break-threshold", 30);

        ArrayDeque<Long> q = blockBreakWindows.computeIfAbsent(uuid, k -> new ArrayDeque<>());
        long now = System.currentTimeMillis();
        // Entries older than the window are dropped, but one exactly windowMs old still counts.
        // With a 5000 ms window, a break at t=0 still counts at t=5000 and is gone at t=5001.
        q.addLast(now);
        while (!q.isEmpty() && now - q.peekFirst() > windowMs) q.pollFirst();
        while (q.size() > MAX_DEQUE_SIZE) q.pollFirst();

        // Track the block type for the breakdown summary.
        Map<String, Integer> typeMap = blockBreakTypes.computeIfAbsent(uuid, k -> new LinkedHashMap<>());
        String matName = formatMaterial(material);
        typeMap.merge(matName, 1, Integer::sum);

        // True when the deque reaches the threshold size.
        return q.size() == threshold;
    }

    /**
     * Returns a formatted multi-line string of block breakdown and clears the accumulator.
     * Call this right after recordBlockBreak() returns true to get the summary for the incident alert.
     */
    public String drainBlockBreakSummary(Player player) {
        // Removing the entry both reads and resets the tally, so a second call with no new breaks
        // returns "Unknown blocks".
        Map<String, Integer> typeMap = blockBreakTypes.remove(player.getUniqueId().toString());
        if (typeMap == null || typeMap.isEmpty()) return "Unknown blocks";
        // Sort by count descending, then cap at 8 entries.
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(typeMap.entrySet());
        // List.sort is stable, so equal counts keep first-seen order.
        entries.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        int remaining = 0;
        for (Map.Entry<String, Integer> e : entries) {
            if (shown < 8) {
                if (sb.length() > 0) sb.append("\n");
                sb.append(e.getKey()).append(" x").append(e.getValue());
                shown++;
            } else {
                remaining += e.getValue();
            }
        }
        // The remaining types are folded into one total. With 10 types, 8 lines are shown and the
        // counts of the other 2 are summed into "+ N more...".
        if (remaining > 0) sb.append("\n+ ").append(remaining).append(" more...");
        return sb.toString();
    }

    /**
     * Drops all window and tally state kept for this UUID.
     */
    public void clearPlayer(String uuid) {
        entitySpawnWindows.remove(uuid);
        blockBreakWindows.remove(uuid);
        blockBreakTypes.remove(uuid);
    }

    private boolean record(Map<String, ArrayDeque<Long>> map, String uuid, long windowMs, int threshold) {
        ArrayDeque<Long> q = map.computeIfAbsent(uuid, k -> new ArrayDeque<>());
        long now = System.currentTimeMillis();
        q.addLast(now);

        // Uses the same window rule as block breaks: an entry is dropped only when it is strictly
        // older than windowMs.
        while (!q.isEmpty() && now - q.peekFirst() > windowMs) {
            q.pollFirst();
        }

        // Cap the deque size.
        while (q.size() > MAX_DEQUE_SIZE) {
            q.pollFirst();
        }

        // True when the deque reaches the threshold size.
        return q.size() == threshold;
    }

    private String formatMaterial(Material mat) {
        String s = mat.name().replace('_', ' ').toLowerCase();
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
