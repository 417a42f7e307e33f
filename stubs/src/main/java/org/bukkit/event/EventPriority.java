// Stand-in for the Bukkit API, written from the calls EnderWatch makes; not the real API.
package org.bukkit.event;

/** Handlers run in this order; MONITOR runs last. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
