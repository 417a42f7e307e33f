// Stand-in for the Bukkit API, written from the calls EnderWatch makes; not the real API.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    /**
     * Replaces any server already set; Bukkit throws UnsupportedOperationException when one is.
     */
    public static void setServer(Server s)                  { server = s; }
    public static Server getServer()                        { return server; }
    public static List<Player> getOnlinePlayers()           { return server.getOnlinePlayers(); }
    public static OfflinePlayer[] getOfflinePlayers()       { return server.getOfflinePlayers(); }
    public static Player getPlayerExact(String name)        { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID uuid) { return server.getOfflinePlayer(uuid); }
    public static World getWorld(String name)               { return server.getWorld(name); }
}
