// Stand-in for the Bukkit API, written from the calls EnderWatch makes; not the real API.
package org.bukkit.command;

import java.util.List;

/** A command declared in a plugin.yml; the server hands it what a sender types. */
public class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter    completer;

    public void setExecutor(CommandExecutor executor)    { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer.onTabComplete(sender, this, alias, args);
    }
}
