// Stand-in for the Bukkit API, written from the calls EnderWatch makes; not the real API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

/** The base of a plug-in; the server calls init right after loading its main class. */
public abstract class JavaPlugin {

    private Server                server;
    private PluginDescriptionFile description;
    private File                  dataFolder;
    private URLClassLoader        loader;
    private Logger                logger;
    private FileConfiguration     config;

    public void init(Server server, PluginDescriptionFile description, URLClassLoader loader) {
        this.server      = server;
        this.description = description;
        this.loader      = loader;
        this.dataFolder  = new File(server.getFolder(), "plugins/" + description.getName());
        this.logger      = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) {
                server.print("[" + r.getLevel() + "] [" + description.getName() + "] " + r.getMessage());
            }
            public void flush() {}
            public void close() {}
        });
    }

    public void onEnable()  {}
    public void onDisable() {}

    public File getDataFolder()                   { return dataFolder; }
    public Logger getLogger()                     { return logger; }
    public PluginDescriptionFile getDescription() { return description; }
    public Server getServer()                     { return server; }
    public PluginCommand getCommand(String name)  { return server.getPluginCommand(name); }

    /** The file as it stands, with no defaults merged in. */
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }

    /** Copies the jar's config.yml only when the data folder has none. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        dataFolder.mkdirs();
        try (InputStream in = getResource("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Read from the plug-in's own jar only; null when it has no such file. */
    public InputStream getResource(String name) {
        URL url = loader.findResource(name);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }
}
