// Stand-in for the Bukkit API, written from the calls EnderWatch makes; not the real API.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

/** Counts the ticks the server advances; 20 make a second. */
public class BukkitScheduler {

    private final Map<Long, List<Runnable>> due = new HashMap<>();
    private long tick;

    /** Runs on the server thread at the tick that many ticks from now; 0 means the next one. */
    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        due.computeIfAbsent(tick + Math.max(1, delay), k -> new ArrayList<>()).add(task);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        new Thread(task, "async-task").start();
    }

    public void tick() {
        List<Runnable> tasks = due.remove(++tick);
        if (tasks != null) tasks.forEach(Runnable::run);
    }
}
