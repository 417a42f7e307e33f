// Stand-in for the Bukkit API, written from the calls EnderWatch makes; not the real API.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    /** Null for a player this server has never seen. */
    String getName();
    UUID   getUniqueId();
}
