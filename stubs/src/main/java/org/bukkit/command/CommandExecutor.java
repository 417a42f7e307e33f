// Stand-in for the Bukkit API, written from the calls EnderWatch makes; not the real API.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
