/*
 * Serves typed settings straight from the plugin's live config, reading it again on every call and
 * caching nothing. Missing string keys give "", page size defaults to 5 and each monitor switch
 * defaults to on. Colour getters turn '&' codes into chat colour codes.
 */
package com.renledex.enderwatch;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;

public class ConfigManager {

    private final EnderWatch plugin;

    public ConfigManager(EnderWatch plugin) { this.plugin = plugin; }

    /**
     * An absent key yields "", so colour and prefix parts of a message simply vanish.
     */
    private String raw(String key) { return plugin.getConfig().getString(key, ""); }

    public String color(String key) { return ChatColor.translateAlternateColorCodes('&', raw(key)); }
    public String prefix()          { return ChatColor.translateAlternateColorCodes('&', raw("prefix")); }
    public String primary()         { return color("color-primary"); }
    public String secondary()       { return color("color-secondary"); }
    public String highlight()       { return color("color-highlight"); }
    public String alert()           { return color("color-alert"); }
    public int    pageSize()        { return plugin.getConfig().getInt("page-size", 5); }
    /**
     * A monitor key is on unless set to false, e.g. monitor.tnt-place.
     */
    public boolean monitor(String key) {
        return plugin.getConfig().getBoolean("monitor." + key, true);
    }

    /** Returns true if creative-mode players should be excluded from incident logging. */
    public boolean ignoreCreative() {
        return plugin.getConfig().getBoolean("ignore-creative", false);
    }

    /**
     * Netherrack and crop materials are skipped unless their tracking flags are true. Then the
     * top-level list is matched against the enum name ignoring case, so "stone" matches STONE.
     */
    public boolean isBlockIgnored(Material material) {
        if (!plugin.getConfig().getBoolean("lag-grief.track-netherrack", false)
                && material == Material.NETHERRACK) return true;

        if (!plugin.getConfig().getBoolean("lag-grief.track-crops", false)
                && CropBreakTracker.CROP_MATERIALS.contains(material)) return true;

        List<String> ignored = plugin.getConfig().getStringList("lag-grief-ignore-blocks");
        for (String entry : ignored) {
            if (material.name().equalsIgnoreCase(entry)) return true;
        }
        return false;
    }
}
