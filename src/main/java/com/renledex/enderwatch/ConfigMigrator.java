package com.renledex.enderwatch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Compares the server's live config.yml against the default config.yml bundled
 * inside the plugin jar. Any key that exists in defaults but is completely
 * absent from the live config is added — preserving all existing values.
 *
 * Only writes the file if at least one key was added.
 */
public class ConfigMigrator {

    private final EnderWatch plugin;
    private final Logger     log;

    public ConfigMigrator(EnderWatch plugin) {
        this.plugin = plugin;
        this.log    = plugin.getLogger();
    }

    /** Loads the default config from the jar, diffs it against the live config,
     *  and writes any missing keys back to disk. Returns the number of keys added. */
    public int migrate() {
        InputStream defaultStream = plugin.getResource("config.yml");
        if (defaultStream == null) {
            log.severe("[ConfigMigrator] Could not find default config.yml in jar!");
            // -1 marks a failure, distinct from 0, which means nothing was added.
            return -1;
        }

        YamlConfiguration defaults;
        try (InputStreamReader reader = new InputStreamReader(defaultStream, StandardCharsets.UTF_8)) {
            defaults = YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            log.severe("[ConfigMigrator] Failed to read default config: " + e.getMessage());
            return -1;
        }

        FileConfiguration live = plugin.getConfig();
        // The empty prefix starts at the root, so top-level keys get no leading dot.
        int added = copyMissing(defaults, live, "");

        if (added > 0) {
            // The file is saved only when something changed, so an up-to-date config is left
            // untouched on disk.
            plugin.saveConfig();
            log.info("[ConfigMigrator] Added " + added + " missing config key(s).");
        } else {
            log.info("[ConfigMigrator] Config is already up-to-date.");
        }

        return added;
    }

    /**
     * Recursively walks the defaults section and copies any key that is absent
     * from the live config at the same path. Existing values are never touched.
     *
     * @param defaults  the defaults ConfigurationSection to iterate
     * @param live      the live FileConfiguration to write into
     * @param prefix    the current dot-separated path (empty at top level)
     * @return number of keys added under this section
     */
    private int copyMissing(ConfigurationSection defaults, FileConfiguration live, String prefix) {
        int added = 0;

        for (String key : defaults.getKeys(false)) {
            // Example: prefix "lag-grief" and key "track-crops" give "lag-grief.track-crops".
            String fullKey = prefix.isEmpty() ? key : prefix + "." + key;
            Object defaultVal = defaults.get(key);

            // Sections are never copied whole. Recursion adds only the missing leaves, so a partly
            // filled live section keeps its values and gains the rest.
            if (defaults.isConfigurationSection(key)) {
                // Recurse into nested sections.
                ConfigurationSection sub = defaults.getConfigurationSection(key);
                if (sub != null) {
                    added += copyMissing(sub, live, fullKey);
                }
            } else {
                // Leaf value — only add if the live config doesn't have this path at all.
                if (!live.contains(fullKey)) {
                    live.set(fullKey, defaultVal);
                    log.info("[ConfigMigrator] Added missing key: " + fullKey + " = " + defaultVal);
                    added++;
                }
            }
        }

        return added;
    }
}
