// Stand-in for the Bukkit API, written from the calls EnderWatch makes; not the real API.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String node);
}
