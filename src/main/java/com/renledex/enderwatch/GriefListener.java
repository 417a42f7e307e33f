/*
 * Watches server events for griefing patterns and turns each hit into an incident that is stored
 * per player and broadcast to staff. Each handler checks its own config toggle, filters the event,
 * then attributes it to the acting player or to the nearest player within a radius before calling
 * logIncidentByUUID. That method stores the incident, writes a console line and sends each
 * permitted player a clickable teleport alert. Rate-based alerts rely on the lag tracker reporting
 * a threshold crossing. Crop breaks are buffered in the crop tracker, placements and right-click
 * seeding report replants back to it, and a batch of unreplanted breaks is reported through
 * fireBatchedCropIncident as one incident.
 */
package com.renledex.enderwatch;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wither;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public class GriefListener implements Listener {

    private final EnderWatch plugin;
    private final LagGriefTracker lagTracker;
    /**
     * Formats incident times for the console and chat lines as year-month-day with a 24-hour
     * clock.
     */
    private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Maps a crystal's entity id to the uuid string of the nearest player when it spawned; entries
     * are added in onEndCrystalPlace.
     */
    private final Map<Integer, String> crystalOwners = new HashMap<>();

    private final CropBreakTracker cropTracker;

    public GriefListener(EnderWatch plugin, LagGriefTracker lagTracker, CropBreakTracker cropTracker) {
        this.plugin      = plugin;
        this.lagTracker = lagTracker;
        this.cropTracker = cropTracker;
    }

    /**
     * MONITOR with ignoreCancelled runs after other listeners and only for spawns that go ahead.
     * With no player within 16 blocks the uuid becomes "server", which logIncidentByUUID alerts on
     * but does not store.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWitherSpawn(CreatureSpawnEvent event) {
        if (!plugin.getCfg().monitor("wither-spawn")) return;
        if (!(event.getEntity() instanceof Wither))     return;
        if (event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.BUILD_WITHER) return;

        Location loc = event.getLocation();
        // A radius of 16 is compared as a squared distance of 256 in getNearestPlayer.
        Player nearest = getNearestPlayer(loc, 16);
        String name = nearest != null ? nearest.getName() : "Unknown";
        String uuid = nearest != null ? nearest.getUniqueId().toString() : "server";
        logIncidentByUUID(uuid, name, "Summoned Wither", loc);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEndCrystalPlace(EntitySpawnEvent event) {
        // A crystal is not a creature, so it comes as a plain EntitySpawnEvent with no spawn reason.
        if (!plugin.getCfg().monitor("end-crystal")) return;
        if (!(event.getEntity() instanceof EnderCrystal)) return;

        Location loc = event.getLocation();
        // With no player within 6 blocks the crystal is neither mapped to an owner nor reported.
        Player nearest = getNearestPlayer(loc, 6);
        if (nearest == null) return;

        crystalOwners.put(event.getEntity().getEntityId(), nearest.getUniqueId().toString());
        logIncidentByUUID(nearest.getUniqueId().toString(), nearest.getName(), "Placed End Crystal", loc);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent event) {
        if (!plugin.getCfg().monitor("dispenser-fire")) return;

        ItemStack item = event.getItem();
        Material mat = item.getType();

        String type = null;
        if (mat == Material.LAVA_BUCKET)  type = "Dispenser fired Lava Bucket";
        else if (mat == Material.FIRE_CHARGE) type = "Dispenser fired Fire Charge";
        if (type == null) return;

        Location loc = event.getBlock().getLocation();
        // Blame goes to the nearest player within 20 blocks of the dispenser, not to whoever
        // filled it; with nobody in range nothing is logged.
        Player nearest = getNearestPlayer(loc, 20);
        if (nearest == null) return;

        logIncidentByUUID(nearest.getUniqueId().toString(), nearest.getName(), type, loc);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntitySpawn(CreatureSpawnEvent event) {
        if (!plugin.getCfg().monitor("lag-entity-spam")) return;

        CreatureSpawnEvent.SpawnReason reason = event.getSpawnReason();
        // Only egg spawns and plugin CUSTOM spawns count toward the spam window; natural and
        // spawner spawns are ignored.
        if (reason != CreatureSpawnEvent.SpawnReason.SPAWNER_EGG
                && reason != CreatureSpawnEvent.SpawnReason.DISPENSE_EGG
                && reason != CreatureSpawnEvent.SpawnReason.CUSTOM) return;

        Location loc = event.getLocation();
        Player nearest = getNearestPlayer(loc, 8);
        if (nearest == null) return;

        if (plugin.getCfg().ignoreCreative() && nearest.getGameMode() == GameMode.CREATIVE) return;

        // The tracker returns true only when the player's window holds exactly the threshold
        // count, so one burst gives one alert rather than one per extra spawn.
        if (lagTracker.recordEntitySpawn(nearest)) {
            // Same key and default as the tracker reads, so the message states the threshold that
            // was actually crossed.
            int threshold = plugin.getConfig().getInt("lag-grief.entity-spawn-threshold", 20);
            logIncidentByUUID(nearest.getUniqueId().toString(), nearest.getName(),
                    "Entity Spam (" + threshold + "+ spawns in window)", loc);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.getCfg().monitor("lag-block-break")) return;

        Player player = event.getPlayer();
        if (plugin.getCfg().ignoreCreative() && player.getGameMode() == GameMode.CREATIVE) return;
        // Ignored block types are dropped before the tracker, so they neither count toward the
        // window nor appear in the breakdown.
        if (plugin.getCfg().isBlockIgnored(event.getBlock().getType())) return;

        if (lagTracker.recordBlockBreak(player, event.getBlock().getType())) {
            int threshold = plugin.getConfig().getInt("lag-grief.block-break-threshold", 30);
            // Drained right after the crossing so the breakdown covers breaks since the last
            // drain, and the next alert starts from empty counts.
            String blockSummary = lagTracker.drainBlockBreakSummary(player);
            logIncidentByUUID(player.getUniqueId().toString(), player.getName(),
                    "Bulk Block Break (" + threshold + "+ breaks in window)", event.getBlock().getLocation(), blockSummary);
        }
    }

    /**
     * Shares BlockBreakEvent with onBlockBreak; both run independently for the same break, so a
     * crop can feed the bulk-break window and the crop buffer.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCropBreak(BlockBreakEvent event) {
        if (!plugin.getCfg().monitor("crop-break")) return;
        if (plugin.getCfg().ignoreCreative() && event.getPlayer().getGameMode() == GameMode.CREATIVE) return;

        Material mat = event.getBlock().getType();
        if (!CropBreakTracker.CROP_MATERIALS.contains(mat)) return;

        // Root still up - bulk cut, not a replant target
        if (isRootIntact(event.getBlock())) return;

        // Only fully grown crops are tracked
        if (event.getBlock().getBlockData() instanceof Ageable ageable) {
            // For example, wheat at age 7 of 7 passes while age 6 returns. Blocks whose data is
            // not Ageable skip this check and are always buffered.
            if (ageable.getAge() < ageable.getMaximumAge()) return;
        }

        Player player = event.getPlayer();
        String cropName = formatMaterial(mat);
        // The block's location is what later replant calls pass to onReplant, so a placement at
        // the same spot can be matched to this entry.
        cropTracker.addPending(player, event.getBlock().getLocation(), cropName);

        if (plugin.isDebugMode()) {
            plugin.getLogger().info("[DEBUG] Crop break buffered: " + player.getName()
                    + " broke " + cropName + " — waiting for replant...");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCropReplant(BlockPlaceEvent event) {
        if (!plugin.getCfg().monitor("crop-break")) return;

        Material mat = event.getBlock().getType();
        // Only placements of replant materials notify the tracker; other placements on the same
        // spot do nothing here.
        if (!CropBreakTracker.REPLANT_MATERIALS.contains(mat)) return;

        cropTracker.onReplant(event.getBlock().getLocation());
    }

    /**
     * Catches replants done by right-clicking a block with a replantable item.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSeedPlace(PlayerInteractEvent event) {
        if (!plugin.getCfg().monitor("crop-break")) return;
        // Only right-clicks on a block with a replant item in hand count; the location passed is
        // the clicked block itself.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        ItemStack item = event.getItem();
        if (item == null) return;
        if (!CropBreakTracker.REPLANT_MATERIALS.contains(item.getType())) return;

        Block clicked = event.getClickedBlock();
        if (clicked == null) return;

        cropTracker.onReplant(clicked.getLocation());
    }

    /** Fires a single batched incident with a crop breakdown. */
    public void fireBatchedCropIncident(List<CropBreakTracker.PendingCrop> batch) {
        // The first entry supplies the world, uuid and player name for the whole batch.
        if (batch == null || batch.isEmpty()) return;
        CropBreakTracker.PendingCrop first = batch.get(0);
        int count = batch.size();

        // Sums are long so many large coordinates cannot overflow before the division.
        long sumX = 0, sumY = 0, sumZ = 0;
        // LinkedHashMap keeps first-seen order, so three wheat then one carrot gives "Wheat x3"
        // then "Carrots x1".
        Map<String, Integer> cropCounts = new LinkedHashMap<>();
        for (CropBreakTracker.PendingCrop c : batch) {
            sumX += c.x; sumY += c.y; sumZ += c.z;
            cropCounts.merge(c.cropName, 1, Integer::sum);
        }
        // Integer division truncates toward zero: x values 10 and 13 give 23 / 2 = 11, and -3 and
        // -4 give -7 / 2 = -3.
        int cx = (int)(sumX / count);
        int cy = (int)(sumY / count);
        int cz = (int)(sumZ / count);

        StringBuilder breakdown = new StringBuilder();
        for (Map.Entry<String, Integer> e : cropCounts.entrySet()) {
            if (breakdown.length() > 0) breakdown.append("\n");
            breakdown.append(e.getKey()).append(" x").append(e.getValue());
        }

        String type = "Broke Crops (no replant) x" + count;
        // Create a synthetic location at the center of mass
        Location loc = new Location(plugin.getServer().getWorld(first.world), cx, cy, cz);
        logIncidentByUUID(first.uuid, first.playerName, type, loc, breakdown.toString());
    }

    /**
     * Passes a null detail, so the hover text carries no breakdown section.
     */
    private void logIncidentByUUID(String uuid, String playerName, String type, Location loc) {
        logIncidentByUUID(uuid, playerName, type, loc, null);
    }

    private void logIncidentByUUID(String uuid, String playerName, String type, Location loc, String detail) {
        // Block coordinates are floored, so -0.5 becomes -1.
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        String world = loc.getWorld() != null ? loc.getWorld().getName() : "?";
        long now = System.currentTimeMillis();

        // Incidents attributed to "server" are alerted and logged but never stored.
        if (!uuid.equals("server")) {
            Incident incident = new Incident(type, world, x, y, z, now, detail);
            plugin.getIncidentLog().add(uuid, incident);
            List<Incident> list = plugin.getIncidentLog().get(uuid);
            // Saves asynchronously when this player's count reaches a multiple of 10 (the 10th,
            // 20th incident); other players' counts play no part. IncidentLog.save is synchronized
            // against concurrent adds.
            if (list.size() % 10 == 0) {
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin,
                        () -> plugin.getIncidentLog().save());
            }
        }

        String timestamp = fmt.format(new Date(now));
        ConfigManager cfg = plugin.getCfg();
        String coords = x + ", " + y + ", " + z;
        plugin.getLogger().info("[ALERT] " + playerName + " » " + type + " @ " + x + "," + y + "," + z + " [" + world + "] " + timestamp);

        for (Player online : plugin.getServer().getOnlinePlayers()) {
            // Only players holding either permission node receive the chat alert.
            if (!online.hasPermission("EnderWatch") && !online.hasPermission("EnderWatch.*")) continue;

            TextComponent prefix = new TextComponent(cfg.prefix());
            TextComponent who    = new TextComponent(cfg.secondary() + playerName + cfg.primary() + " » ");
            TextComponent what   = new TextComponent(cfg.highlight() + type + cfg.secondary() + " @ ");

            // Built per recipient with their own name, so clicking runs a command that teleports
            // the clicker in the dimension chosen by worldToKey.
            String tpCmd = "/execute in " + worldToKey(world) + " run tp " + online.getName() + " " + x + " " + y + " " + z;
            String hoverText = cfg.secondary() + "Click to teleport to " + coords + "\n" + cfg.secondary() + "World: " + world;
            if (detail != null && !detail.isEmpty()) {
                // Any detail, crop breakdowns included, appears under the "Blocks broken:"
                // heading.
                hoverText += "\n\n" + cfg.primary() + "Blocks broken:\n" + cfg.secondary() + detail;
            }

            TextComponent coordComp = new TextComponent(cfg.primary() + "[" + cfg.highlight() + coords + cfg.primary() + "]");
            coordComp.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, tpCmd));
            coordComp.setHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    new ComponentBuilder(hoverText).create()));

            TextComponent tail = new TextComponent(cfg.secondary() + " [" + world + "] " + timestamp);

            // Extras follow the prefix text in order; colour codes embedded in each part's string
            // carry the styling.
            prefix.addExtra(who);
            prefix.addExtra(what);
            prefix.addExtra(coordComp);
            prefix.addExtra(tail);

            online.spigot().sendMessage(prefix);
        }

        if (plugin.isDebugMode()) {
            plugin.getLogger().info("[DEBUG] GriefListener incident: " + playerName + " » " + type);
        }
    }

    private Player getNearestPlayer(Location loc, double radius) {
        Player nearest = null;
        // Starting from radius squared means only players within the radius qualify. With <= a
        // player exactly on the edge counts, and on equal distances the later player in iteration
        // replaces the earlier one. For example, radius 6 gives 36.
        double nearestDist = radius * radius;

        for (Player p : plugin.getServer().getOnlinePlayers()) {
            // Players in other worlds are skipped because Bukkit's distanceSquared throws when the
            // two locations are in different worlds.
            if (!p.getWorld().equals(loc.getWorld())) continue;
            double dist = p.getLocation().distanceSquared(loc);
            if (dist <= nearestDist) {
                nearest = p;
                nearestDist = dist;
            }
        }
        return nearest;
    }

    private String formatMaterial(Material mat) {
        // TNT_MINECART -> "Tnt minecart", LAVA_BUCKET -> "Lava bucket", etc.
        String s = mat.name().replace('_', ' ').toLowerCase();
        // Only the first character is upper-cased, e.g. SWEET_BERRY_BUSH becomes "Sweet berry
        // bush".
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Returns true if the plant is still rooted into the crop below it and should NOT be
     * treated as a replant-able break.
     *
     * <ul>
     *   <li>Bamboo / Sugar cane: intact if the block directly below has the same material.</li>
     *   <li>Cave vines / Cave vines plant: intact if the block directly above is also a cave vine.</li>
     * </ul>
     */
    private boolean isRootIntact(Block broken) {
        Material mat = broken.getType();
        return switch (mat) {
            // Breaking the second stalk of a cane returns true and is skipped; only the bottom
            // block, with a different block beneath, is buffered as a crop break.
            case BAMBOO, SUGAR_CANE -> broken.getRelative(BlockFace.DOWN).getType() == mat;
            default -> {
                // Looked up by name, so a missing constant yields null instead of failing.
                Material caveVines      = Material.getMaterial("CAVE_VINES");
                Material caveVinesPlant = Material.getMaterial("CAVE_VINES_PLANT");
                // A vine segment hanging below another segment counts as intact; the top segment
                // under a ceiling block returns false.
                if (caveVines != null && (mat == caveVines || mat == caveVinesPlant)) {
                    Material above = broken.getRelative(BlockFace.UP).getType();
                    yield above == caveVines || above == caveVinesPlant;
                }
                yield false;
            }
        };
    }

    /**
     * Maps a Bukkit world name to a dimension key for /execute in. The three default names map
     * directly. Any other loaded world maps to its own dimension key, and an unloaded world falls
     * back to the overworld.
     */
    private String worldToKey(String worldName) {
        // Matching is on the lower-cased name, so "World" also maps to the overworld; the fallback
        // lookup uses the name as given.
        return switch (worldName.toLowerCase()) {
            case "world"           -> "minecraft:overworld";
            case "world_nether"    -> "minecraft:the_nether";
            case "world_the_end"   -> "minecraft:the_end";
            default                -> {
                World w = plugin.getServer().getWorld(worldName);
                // The world's namespaced key string, which /execute in accepts as a dimension.
                if (w != null) yield w.getKey().toString();
                yield "minecraft:overworld";
            }
        };
    }
}
