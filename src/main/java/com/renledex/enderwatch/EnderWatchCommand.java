/*
 * Handles the plugin's /enderwatch command and its tab completion. onCommand routes the lowercased
 * first argument to a handler, and each handler checks permissions before acting. The history and
 * recent views read incidents from the plugin's incident log, clamp the requested page, and render
 * the rows. Player senders get clickable teleport links, built with worldToKey, plus page buttons
 * that re-run the same command; other senders get plain text. Clearing a history takes two
 * identical calls within 30 seconds, tracked in pendingClear keyed by sender, while the remaining
 * admin commands toggle debug mode, reload or migrate the config, and show version info.
 */
package com.renledex.enderwatch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Serves as both executor and tab completer, so it is expected to be registered for the same
 * command, and the subcommand names listed in onTabComplete must stay in step with the switch in
 * onCommand.
 */
public class EnderWatchCommand implements CommandExecutor, TabCompleter {

    private final EnderWatch plugin;
    /**
     * One shared formatter for every incident timestamp, rendered in the JVM's default time zone
     * with 24-hour clock.
     */
    private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // Pending clear confirmations: senderKey -> target UUID awaiting confirmation
    private final Map<String, String> pendingClear = new HashMap<>();

    public EnderWatchCommand(EnderWatch plugin) {
        this.plugin = plugin;
    }

    // -------------------------------------------------------------------------
    // Command dispatch
    // -------------------------------------------------------------------------

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /enderwatch with no arguments shows the help list rather than an error.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        // Lowercasing means "History" or "RECENT" reach the same handler; the remaining arguments
        // keep their case.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "history" -> handleHistory(sender, args);
            case "recent"  -> handleRecent(sender, args);
            case "clear"   -> handleClear(sender, args);
            case "debug"   -> handleDebug(sender);
            case "reload"  -> handleReload(sender);
            case "updateconfig" -> handleUpdateConfig(sender);
            case "version" -> handleVersion(sender);
            // Any unrecognised subcommand falls back to the help text.
            default        -> sendHelp(sender);
        }
        // Returning true in every case stops Bukkit from also printing the usage string from the
        // plugin description.
        return true;
    }

    // -------------------------------------------------------------------------
    // /ew history <player> [page]
    // -------------------------------------------------------------------------

    private void handleHistory(CommandSender sender, String[] args) {
        // Read-only views accept either the base node or the wildcard node, while clear, debug,
        // reload, updateconfig and version check only the wildcard node.
        if (!sender.hasPermission("EnderWatch") && !sender.hasPermission("EnderWatch.*")) {
            sender.sendMessage(plugin.getCfg().prefix() + plugin.getCfg().alert() + "No permission.");
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(plugin.getCfg().prefix() + plugin.getCfg().secondary() + "Usage: /enderwatch history <player> [page]");
            return;
        }
        String targetName = args[1];
        int page = 1;
        if (args.length >= 3) {
            // A non-numeric page silently stays at 1, and a number out of range is clamped later
            // in sendHistoryPage, so a bad page argument never produces an error message.
            try { page = Integer.parseInt(args[2]); } catch (NumberFormatException ignored) {}
        }

        // A null result means no online or previously seen player carries that name,
        // case-insensitively.
        OfflinePlayer target = resolveOfflinePlayer(targetName);
        if (target == null) {
            sender.sendMessage(plugin.getCfg().prefix() + plugin.getCfg().alert() + "Player not found: " + targetName);
            return;
        }

        String uuid = target.getUniqueId().toString();
        // sendHistoryPage calls size() on this list, so the log has to return an empty list, not
        // null, for a player with no incidents.
        List<Incident> all = plugin.getIncidentLog().get(uuid);

        // The stored name can be null for an offline profile, in which case the name as typed is
        // shown and also used in the page buttons.
        sendHistoryPage(sender, target.getName() != null ? target.getName() : targetName, uuid, all, page);
    }

    /**
     * Renders one page of a player's incidents, newest first, with numbering that runs across
     * pages. It assumes a positive page size, because the page count and slice bounds are computed
     * from it.
     */
    private void sendHistoryPage(CommandSender sender, String name, String uuid, List<Incident> all, int page) {
        ConfigManager cfg = plugin.getCfg();
        int pageSize = cfg.pageSize();
        int total = all.size();
        // For example, 23 incidents with a page size of 10 give ceil(2.3) = 3 pages, and zero
        // incidents still give one page, so the header and "No incidents" line can be shown.
        int totalPages = Math.max(1, (int) Math.ceil((double) total / pageSize));
        // This clamps the page into 1..totalPages, so a request for page 5 of 3 shows page 3 and a
        // page of 0 or a negative page shows page 1.
        page = Math.max(1, Math.min(page, totalPages));

        int start = (page - 1) * pageSize;
        // Continuing the example, page 3 gives start 20 and end min(30, 23) = 23, so the last page
        // holds only the remaining three rows.
        int end = Math.min(start + pageSize, total);

        // Header
        String header = cfg.primary() + "━━━━━ " + cfg.highlight() + "EnderWatch History: "
                + cfg.primary() + name + cfg.secondary() + " (" + total + " incident" + (total == 1 ? "" : "s") + ") "
                + cfg.primary() + "━━━━━";
        // For players, the legacy colour codes are converted to chat components, and the console
        // receives the same string unchanged.
        if (sender instanceof Player p) {
            p.spigot().sendMessage(TextComponent.fromLegacyText(header));
        } else {
            sender.sendMessage(header);
        }

        if (total == 0) {
            sender.sendMessage(cfg.secondary() + "  No incidents recorded.");
        } else {
            // Most recent first — reverse the order for display
            List<Incident> reversed = new ArrayList<>(all);
            // Reversing a copy leaves the log's own list in its stored oldest-first order.
            Collections.reverse(reversed);
            // The clamped page guarantees 0 <= start <= end <= total, so subList cannot throw
            // here.
            List<Incident> pageList = reversed.subList(start, end);

            for (int i = 0; i < pageList.size(); i++) {
                Incident inc = pageList.get(i);
                // For example, on page 2 with a page size of 10, the first row shown is #11.
                int num = start + i + 1; // global index newest-first
                String time = fmt.format(new Date(inc.timestamp));
                String coords = inc.x + ", " + inc.y + ", " + inc.z;
                String line = cfg.secondary() + "#" + num + " "
                        + cfg.primary() + inc.type
                        + cfg.secondary() + " — " + time;

                if (sender instanceof Player p) {
                    // Clickable teleport
                    TextComponent lineComp = new TextComponent(line + " ");
                    // Wrapping tp in "execute in" teleports into the incident's dimension rather
                    // than the clicker's current one. The click runs as the clicking player, so it
                    // only works if that player may use these commands.
                    String cmd = "/execute in " + worldToKey(inc.world) + " run tp "
                            + p.getName() + " " + inc.x + " " + inc.y + " " + inc.z;
                    TextComponent coordComp = new TextComponent(
                            cfg.primary() + "[" + cfg.highlight() + coords + cfg.primary() + "]");
                    coordComp.setClickEvent(new ClickEvent(
                            ClickEvent.Action.RUN_COMMAND, cmd));
                    String hoverText = cfg.secondary() + "Click to teleport to " + coords
                            + "\n" + cfg.secondary() + "World: " + inc.world;
                    // The block list is added to the hover only when the incident carries a
                    // non-empty detail string.
                    if (inc.detail != null && !inc.detail.isEmpty()) {
                        hoverText += "\n\n" + cfg.primary() + "Blocks broken:\n" + cfg.secondary() + inc.detail;
                    }
                    coordComp.setHoverEvent(new HoverEvent(
                            HoverEvent.Action.SHOW_TEXT,
                            new ComponentBuilder(hoverText).create()));
                    lineComp.addExtra(coordComp);
                    TextComponent worldComp = new TextComponent(
                            cfg.secondary() + " [" + inc.world + "]");
                    lineComp.addExtra(worldComp);
                    p.spigot().sendMessage(lineComp);
                } else {
                    // Console output has no click or hover, so coordinates and world are inlined
                    // as plain text.
                    sender.sendMessage(line + " [" + coords + "] [" + inc.world + "]");
                }
            }
        }

        // Page navigation
        if (totalPages > 1 && sender instanceof Player p) {
            // Page buttons are sent only to players with more than one page, because the console
            // cannot click them.
            ComponentBuilder pagination = new ComponentBuilder(cfg.secondary() + "Page: ");
            for (int pg = 1; pg <= totalPages; pg++) {
                String pgStr = cfg.primary() + "[" + pg + "]";
                // This default component is replaced outright for the current page, so only the
                // other pages get click and hover events.
                TextComponent pgComp = new TextComponent(pgStr + " ");
                if (pg == page) {
                    pgComp = new TextComponent(cfg.highlight() + "[" + pg + "] ");
                } else {
                    pgComp.setClickEvent(new ClickEvent(
                            ClickEvent.Action.RUN_COMMAND,
                            "/enderwatch history " + name + " " + pg));
                    pgComp.setHoverEvent(new HoverEvent(
                            HoverEvent.Action.SHOW_TEXT,
                            new ComponentBuilder(cfg.secondary() + "Go to page " + pg).create()));
                }
                // FormatRetention.NONE keeps each button from inheriting the previous button's
                // colour or click and hover events.
                pagination.append(pgComp, ComponentBuilder.FormatRetention.NONE);
            }
            p.spigot().sendMessage(pagination.create());
        }
    }

    // -------------------------------------------------------------------------
    // /ew recent [page]
    // -------------------------------------------------------------------------

    private void handleRecent(CommandSender sender, String[] args) {
        // Uses the same read permission rule as history.
        if (!sender.hasPermission("EnderWatch") && !sender.hasPermission("EnderWatch.*")) {
            sender.sendMessage(plugin.getCfg().prefix() + plugin.getCfg().alert() + "No permission.");
            return;
        }
        int page = 1;
        if (args.length >= 2) {
            // A page given as text falls back to 1, as in history.
            try { page = Integer.parseInt(args[1]); } catch (NumberFormatException ignored) {}
        }

        ConfigManager cfg = plugin.getCfg();
        int pageSize = cfg.pageSize();
        // At least 100 entries are fetched; for example, a page size of 10 fetches 200 and a page
        // size of 3 fetches 100. Entries beyond this limit cannot be paged to, and the header
        // count shows the number fetched, not the size of the whole log.
        int fetchLimit = Math.max(pageSize * 20, 100); // gather enough for multiple pages
        // Each entry pairs a player UUID string with one incident, and rows are shown in the order
        // getRecent returns them, without reversing.
        List<Map.Entry<String, Incident>> all = plugin.getIncidentLog().getRecent(fetchLimit);

        int total = all.size();
        // The page count and clamping use the same arithmetic as sendHistoryPage, applied to the
        // fetched list.
        int totalPages = Math.max(1, (int) Math.ceil((double) total / pageSize));
        page = Math.max(1, Math.min(page, totalPages));
        int start = (page - 1) * pageSize;
        int end = Math.min(start + pageSize, total);

        String header = cfg.primary() + "━━━━━ " + cfg.highlight() + "EnderWatch Recent Activity"
                + cfg.secondary() + " (" + total + " logged) " + cfg.primary() + "━━━━━";
        if (sender instanceof Player p) {
            p.spigot().sendMessage(TextComponent.fromLegacyText(header));
        } else {
            sender.sendMessage(header);
        }

        if (total == 0) {
            sender.sendMessage(cfg.secondary() + "  No incidents recorded yet.");
            // Returning early also skips the pagination row, which would be meaningless with no
            // entries.
            return;
        }

        List<Map.Entry<String, Incident>> pageList = all.subList(start, end);
        for (int i = 0; i < pageList.size(); i++) {
            Map.Entry<String, Incident> entry = pageList.get(i);
            Incident inc = entry.getValue();
            String uuid = entry.getKey();
            // Each row looks up the player's name from the UUID, falling back to a shortened UUID
            // when none is known.
            String pName = resolvePlayerName(uuid);
            int num = start + i + 1;
            String time = fmt.format(new Date(inc.timestamp));
            String coords = inc.x + ", " + inc.y + ", " + inc.z;
            String line = cfg.secondary() + "#" + num + " "
                    + cfg.primary() + pName + cfg.secondary() + ": "
                    + cfg.highlight() + inc.type
                    + cfg.secondary() + " — " + time;

            if (sender instanceof Player p) {
                TextComponent lineComp = new TextComponent(line + " ");
                // This builds the same dimension-aware teleport command as the history view, aimed
                // at the clicking player.
                String cmd = "/execute in " + worldToKey(inc.world) + " run tp "
                        + p.getName() + " " + inc.x + " " + inc.y + " " + inc.z;
                TextComponent coordComp = new TextComponent(
                        cfg.primary() + "[" + cfg.highlight() + coords + cfg.primary() + "]");
                coordComp.setClickEvent(new ClickEvent(
                        ClickEvent.Action.RUN_COMMAND, cmd));
                String recentHoverText = cfg.secondary() + "Click to teleport to " + coords
                        + "\n" + cfg.secondary() + "World: " + inc.world;
                // Detail text is optional here too; an empty string adds no "Blocks broken"
                // section.
                if (inc.detail != null && !inc.detail.isEmpty()) {
                    recentHoverText += "\n\n" + cfg.primary() + "Blocks broken:\n" + cfg.secondary() + inc.detail;
                }
                coordComp.setHoverEvent(new HoverEvent(
                        HoverEvent.Action.SHOW_TEXT,
                        new ComponentBuilder(recentHoverText).create()));
                lineComp.addExtra(coordComp);
                TextComponent worldComp = new TextComponent(
                        cfg.secondary() + " [" + inc.world + "]");
                lineComp.addExtra(worldComp);
                p.spigot().sendMessage(lineComp);
            } else {
                // Non-player senders get the plain-text form with coordinates and world inlined.
                sender.sendMessage(line + " [" + coords + "] [" + inc.world + "]");
            }
        }

        // Page navigation
        if (totalPages > 1 && sender instanceof Player p) {
            ComponentBuilder pagination = new ComponentBuilder(cfg.secondary() + "Page: ");
            for (int pg = 1; pg <= totalPages; pg++) {
                TextComponent pgComp;
                if (pg == page) {
                    // The current page is highlighted and has no click action, so only the other
                    // pages navigate.
                    pgComp = new TextComponent(cfg.highlight() + "[" + pg + "] ");
                } else {
                    pgComp = new TextComponent(cfg.primary() + "[" + pg + "] ");
                    pgComp.setClickEvent(new ClickEvent(
                            ClickEvent.Action.RUN_COMMAND,
                            "/enderwatch recent " + pg));
                    pgComp.setHoverEvent(new HoverEvent(
                            HoverEvent.Action.SHOW_TEXT,
                            new ComponentBuilder(cfg.secondary() + "Go to page " + pg).create()));
                }
                // As in history, each button starts with fresh formatting.
                pagination.append(pgComp, ComponentBuilder.FormatRetention.NONE);
            }
            p.spigot().sendMessage(pagination.create());
        }
    }

    // -------------------------------------------------------------------------
    // /ew clear <player>  (with confirmation)
    // -------------------------------------------------------------------------

    private void handleClear(CommandSender sender, String[] args) {
        // Clearing is destructive, so only the wildcard node is accepted.
        if (!sender.hasPermission("EnderWatch.*")) {
            sender.sendMessage(plugin.getCfg().prefix() + plugin.getCfg().alert() + "No permission.");
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(plugin.getCfg().prefix() + plugin.getCfg().secondary() + "Usage: /enderwatch clear <player>");
            return;
        }
        String targetName = args[1];
        // Looks up the target the same way as history, so clearing and viewing find the same
        // player for a given name.
        OfflinePlayer target = resolveOfflinePlayer(targetName);
        if (target == null) {
            sender.sendMessage(plugin.getCfg().prefix() + plugin.getCfg().alert() + "Player not found: " + targetName);
            return;
        }

        // Players are keyed by UUID, and every non-player sender shares the single key "console",
        // so they can stage and confirm each other's clears.
        String senderKey = sender instanceof Player p ? p.getUniqueId().toString() : "console";
        String targetUUID = target.getUniqueId().toString();

        // A confirmation counts only when the staged target matches; naming a different player
        // falls to the else branch and replaces the staged target.
        if (pendingClear.containsKey(senderKey) && pendingClear.get(senderKey).equals(targetUUID)) {
            // Confirmed
            pendingClear.remove(senderKey);
            // The in-memory history is cleared first, and the message below is sent without
            // waiting for the background save to finish.
            plugin.getIncidentLog().clear(targetUUID);
            // Save async
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> plugin.getIncidentLog().save());
            String displayName = target.getName() != null ? target.getName() : targetName;
            sender.sendMessage(plugin.getCfg().prefix() + plugin.getCfg().primary()
                    + displayName + plugin.getCfg().secondary() + "'s history has been cleared.");
        } else {
            // Staged
            pendingClear.put(senderKey, targetUUID);
            String displayName = target.getName() != null ? target.getName() : targetName;
            // Staging tells the sender to repeat the exact command; nothing is deleted yet.
            sender.sendMessage(plugin.getCfg().prefix() + plugin.getCfg().alert()
                    + "Are you sure you want to clear " + plugin.getCfg().primary() + displayName
                    + plugin.getCfg().alert() + "'s entire history? "
                    + plugin.getCfg().secondary() + "Run the command again to confirm.");
            // Expire after 30 seconds (600 ticks)
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // The two-argument remove only drops the entry if it still points at this target,
                // so a newer staging for a different player is not wiped by an older timer, and no
                // expiry message is sent after a confirmation.
                if (pendingClear.remove(senderKey, targetUUID)) {
                    sender.sendMessage(plugin.getCfg().prefix() + plugin.getCfg().secondary() + "Clear confirmation expired.");
                }
            }, 600L);
        }
    }

    // -------------------------------------------------------------------------
    // /ew debug
    // -------------------------------------------------------------------------

    private void handleDebug(CommandSender sender) {
        if (!sender.hasPermission("EnderWatch.*")) {
            sender.sendMessage(plugin.getCfg().prefix() + plugin.getCfg().alert() + "No permission.");
            return;
        }
        // The debug flag lives on the plugin, so this just flips the stored value and reports the
        // new state.
        boolean next = !plugin.isDebugMode();
        plugin.setDebugMode(next);
        sender.sendMessage(plugin.getCfg().prefix() + plugin.getCfg().secondary()
                + "Debug mode " + plugin.getCfg().primary() + (next ? "ENABLED" : "DISABLED") + ".");
    }

    // -------------------------------------------------------------------------
    // /ew reload
    // -------------------------------------------------------------------------

    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("EnderWatch.*")) {
            sender.sendMessage(plugin.getCfg().prefix() + plugin.getCfg().alert() + "No permission.");
            return;
        }
        // The success message is built after the reload, so the prefix and colours come from the
        // freshly loaded config.
        plugin.reloadConfig();
        sender.sendMessage(plugin.getCfg().prefix() + plugin.getCfg().secondary()
                + "Config reloaded " + plugin.getCfg().primary() + "successfully" + plugin.getCfg().secondary() + ".");
    }

    // -------------------------------------------------------------------------
    // /ew updateconfig
    // -------------------------------------------------------------------------

    private void handleUpdateConfig(CommandSender sender) {
        if (!sender.hasPermission("EnderWatch.*")) {
            sender.sendMessage(plugin.getCfg().prefix() + plugin.getCfg().alert() + "No permission.");
            return;
        }
        sender.sendMessage(plugin.getCfg().prefix() + plugin.getCfg().secondary() + "Checking config for missing keys...");

        ConfigMigrator migrator = new ConfigMigrator(plugin);
        // migrate reports a negative value on failure, zero when nothing was missing, and
        // otherwise the number of keys it added.
        int added = migrator.migrate();

        if (added < 0) {
            sender.sendMessage(plugin.getCfg().prefix() + plugin.getCfg().alert()
                    + "Migration failed — check console for details.");
        } else if (added == 0) {
            sender.sendMessage(plugin.getCfg().prefix() + plugin.getCfg().primary()
                    + "Already up-to-date!" + plugin.getCfg().secondary() + " No missing keys found.");
        } else {
            // Reloading only after keys were added lets the running config pick up the new values;
            // the up-to-date and failure cases leave it untouched.
            plugin.reloadConfig();
            sender.sendMessage(plugin.getCfg().prefix() + plugin.getCfg().primary()
                    + added + " missing key(s) added" + plugin.getCfg().secondary() + " and config reloaded. Check console for details.");
        }
    }

    // -------------------------------------------------------------------------
    // /ew version
    // -------------------------------------------------------------------------

    private void handleVersion(CommandSender sender) {
        if (!sender.hasPermission("EnderWatch.*")) {
            sender.sendMessage(plugin.getCfg().prefix() + plugin.getCfg().alert() + "No permission.");
            return;
        }
        ConfigManager cfg = plugin.getCfg();
        // The plugin description must list at least one author, because get(0) is read
        // unconditionally.
        sender.sendMessage(cfg.prefix() + cfg.secondary() + "Version: " + cfg.primary()
                + plugin.getDescription().getVersion()
                + cfg.secondary() + "  |  Author: " + cfg.primary()
                + plugin.getDescription().getAuthors().get(0)
                + cfg.secondary() + "  |  API: " + cfg.primary()
                + plugin.getDescription().getAPIVersion());
    }

    // -------------------------------------------------------------------------
    // Help text
    // -------------------------------------------------------------------------

    private void sendHelp(CommandSender sender) {
        // Shows history and recent to every sender, even without permission; their handlers still
        // reject unauthorised use.
        ConfigManager cfg = plugin.getCfg();
        sender.sendMessage(cfg.primary() + "━━━━━ " + cfg.highlight() + "EnderWatch Commands" + cfg.primary() + " ━━━━━");
        sender.sendMessage(cfg.primary() + "/ew history <player>" + cfg.secondary() + " — View a player's incident history");
        sender.sendMessage(cfg.primary() + "/ew recent [page]" + cfg.secondary() + " — View latest activity across all players");
        // Admin entries appear only for holders of the wildcard node, the same node that those
        // handlers check.
        if (sender.hasPermission("EnderWatch.*")) {
            sender.sendMessage(cfg.primary() + "/ew clear <player>" + cfg.secondary() + " — Clear a player's history (confirm twice)");
            sender.sendMessage(cfg.primary() + "/ew debug" + cfg.secondary() + " — Toggle debug mode");
            sender.sendMessage(cfg.primary() + "/ew reload" + cfg.secondary() + " — Reload the config");
            sender.sendMessage(cfg.primary() + "/ew updateconfig" + cfg.secondary() + " — Add missing config keys without wiping existing values");
            sender.sendMessage(cfg.primary() + "/ew version" + cfg.secondary() + " — Show plugin version info");
        }
    }

    // -------------------------------------------------------------------------
    // Tab completion
    // -------------------------------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument completes to subcommand names, and the admin names are offered only
        // to wildcard holders.
        if (args.length == 1) {
            List<String> subs = new ArrayList<>(Arrays.asList("history", "recent"));
            if (sender.hasPermission("EnderWatch.*")) {
                subs.addAll(Arrays.asList("clear", "debug", "reload", "updateconfig", "version"));
            }
            return filterPrefix(subs, args[0]);
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // Only history and clear take a player name, so recent's page argument gets no
            // suggestions.
            if (sub.equals("history") || sub.equals("clear")) {
                // Online players
                List<String> names = new ArrayList<>();
                // Online names come first, then names of offline players not already listed, so
                // each name appears once.
                for (Player p : Bukkit.getOnlinePlayers()) names.add(p.getName());
                // Known offline players
                for (OfflinePlayer op : Bukkit.getOfflinePlayers()) {
                    // Offline profiles with no stored name are skipped.
                    if (op.getName() != null && !names.contains(op.getName())) names.add(op.getName());
                }
                return filterPrefix(names, args[1]);
            }
        }
        // An empty list, not null, keeps Bukkit from falling back to suggesting online player
        // names.
        return Collections.emptyList();
    }

    private List<String> filterPrefix(List<String> list, String prefix) {
        List<String> result = new ArrayList<>();
        for (String s : list) {
            // Matching is case-insensitive while the original casing is returned, so an empty
            // prefix keeps every entry.
            if (s.toLowerCase().startsWith(prefix.toLowerCase())) result.add(s);
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private OfflinePlayer resolveOfflinePlayer(String name) {
        // An online player is tried first, and only then are all known offline players scanned.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        for (OfflinePlayer op : Bukkit.getOfflinePlayers()) {
            // equalsIgnoreCase returns false against a null name, so profiles without a stored
            // name never match, and the first profile matching case-insensitively wins.
            if (name.equalsIgnoreCase(op.getName())) return op;
        }
        // A null return tells callers to report "Player not found".
        return null;
    }

    private String resolvePlayerName(String uuid) {
        try {
            // A malformed UUID string makes fromString throw, which lands in the catch below.
            OfflinePlayer op = Bukkit.getOfflinePlayer(UUID.fromString(uuid));
            // An unknown name shows the first eight characters of the UUID followed by "...", so
            // rows stay short but can still be told apart.
            return op.getName() != null ? op.getName() : uuid.substring(0, 8) + "...";
        } catch (Exception e) {
            return uuid.substring(0, 8) + "...";
        }
    }

    private String worldToKey(String worldName) {
        // Lowercasing lets the default world names match whatever their case, mapping the main
        // world and its nether and end to the vanilla dimension keys.
        return switch (worldName.toLowerCase()) {
            case "world" -> "minecraft:overworld";
            case "world_nether" -> "minecraft:the_nether";
            case "world_the_end" -> "minecraft:the_end";
            default -> {
                // Any other loaded world resolves to its own dimension key; an unknown or unloaded
                // world falls back to the overworld.
                World w = Bukkit.getWorld(worldName);
                // A world's key prints in namespace:key form, which is the form that execute in
                // expects.
                if (w != null) yield w.getKey().toString();
                yield "minecraft:overworld";
            }
        };
    }
}
