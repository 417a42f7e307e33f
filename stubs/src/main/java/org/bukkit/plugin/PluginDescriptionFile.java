// Stand-in for the Bukkit API, written from the calls EnderWatch makes; not the real API.
package org.bukkit.plugin;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

/** What a plugin.yml says of its plug-in. */
public class PluginDescriptionFile {

    private final ConfigurationSection yml;

    public PluginDescriptionFile(ConfigurationSection yml) { this.yml = yml; }

    public String getName()       { return yml.getString("name", null); }
    public String getVersion()    { return yml.getString("version", null); }
    public String getAPIVersion() { return yml.getString("api-version", null); }

    /** "author" comes first, then the "authors" list. */
    public List<String> getAuthors() {
        List<String> authors = yml.getStringList("authors");
        if (yml.contains("author")) authors.add(0, yml.getString("author", null));
        return authors;
    }
}
