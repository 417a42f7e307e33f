/*
 * Turns right-clicks on a block with flint and steel, a fire charge or a lava bucket, and every
 * TNT placement, into incidents. Both handlers run at MONITOR priority, skip cancelled events and
 * apply the config gates (per-action monitor switches and the creative exclusion) before calling
 * logIncident. logIncident stores the incident under the player's UUID, saves the log in the
 * background on every tenth incident for that player, writes a plain console line and sends a
 * coloured alert to online players holding either watch permission.
 */
package com.renledex.enderwatch;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public class ActivityListener implements Listener {

    private final EnderWatch plugin;
    /**
     * One formatter is shared by all incidents; it renders the event time in the server's default
     * time zone.
     */
    private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public ActivityListener(EnderWatch plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Left clicks and clicks on air are ignored.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Player player = event.getPlayer();
        if (plugin.getCfg().ignoreCreative() && player.getGameMode() == GameMode.CREATIVE) return;

        ItemStack item = event.getItem();
        // An empty hand gives a null item, so there is nothing to classify.
        if (item == null) return;

        String type = null;
        Block  clicked = event.getClickedBlock();
        // For example, clicking an OAK_LOG gives "Oak log"; "Block" is used only when no clicked
        // block is present.
        String blockName = clicked != null ? formatMaterial(clicked.getType()) : "Block";

        // The first branch whose material matches wins. If that action's monitor switch is off, no
        // other branch can match, so type stays null.
        if (item.getType() == Material.FLINT_AND_STEEL && plugin.getCfg().monitor("flint-and-steel")) {
            type = "Used Flint & Steel on " + blockName;
        } else if (item.getType() == Material.FIRE_CHARGE && plugin.getCfg().monitor("fire-charge")) {
            type = "Used Fire Charge on " + blockName;
        } else if (item.getType() == Material.LAVA_BUCKET && plugin.getCfg().monitor("lava-bucket")) {
            // The lava label carries no block name, unlike the two fire items.
            type = "Placed Lava";
        }

        if (type == null) return;

        Location loc = clicked != null ? clicked.getLocation() : player.getLocation();
        logIncident(player, type, loc);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // This checks the placed block, not the item in hand.
        if (event.getBlock().getType() != Material.TNT) return;
        if (!plugin.getCfg().monitor("tnt-place")) return;
        if (plugin.getCfg().ignoreCreative() && event.getPlayer().getGameMode() == GameMode.CREATIVE) return;
        logIncident(event.getPlayer(), "Placed TNT", event.getBlock().getLocation());
    }

    private void logIncident(Player player, String type, Location loc) {
        // Block coordinates floor the exact position, so x = -0.5 becomes -1.
        int  x     = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        String world = loc.getWorld() != null ? loc.getWorld().getName() : "?";
        long now   = System.currentTimeMillis();

        Incident incident = new Incident(type, world, x, y, z, now);
        plugin.getIncidentLog().add(player.getUniqueId().toString(), incident);

        List<Incident> list = plugin.getIncidentLog().get(player.getUniqueId().toString());
        // The player's list is read back after the add, so sizes 10, 20, 30 and so on each queue
        // one save off the main thread.
        if (list.size() % 10 == 0) {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin,
                () -> plugin.getIncidentLog().save());
        }

        String timestamp = fmt.format(new Date(now));
        ConfigManager cfg = plugin.getCfg();
        String msg = cfg.prefix()
            + cfg.secondary() + player.getName()
            + cfg.primary() + " » "
            + cfg.highlight() + type
            + cfg.secondary() + " @ "
            + cfg.primary()   + x + "," + y + "," + z
            + cfg.secondary() + " [" + world + "] "
            + cfg.secondary() + timestamp;

        // The console copy has the same fields as msg, without the colour codes.
        plugin.getLogger().info("[ALERT] " + player.getName() + " » " + type
            + " @ " + x + "," + y + "," + z + " [" + world + "] " + timestamp);

        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (online.hasPermission("EnderWatch") || online.hasPermission("EnderWatch.*")) {
                online.sendMessage(msg);
            }
        }

        if (plugin.isDebugMode()) {
            plugin.getLogger().info("[DEBUG] Incident saved for " + player.getName()
                + " UUID=" + player.getUniqueId());
        }
    }

    /**
     * Turns the enum name into a label: SOUL_SAND becomes "soul sand" and then "Soul sand".
     */
    private String formatMaterial(Material mat) {
        String s = mat.name().replace('_', ' ').toLowerCase();
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
