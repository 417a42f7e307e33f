/*
 * Plugin entry point that builds the shared components on enable and hands them out through
 * getters. saveDefaultConfig runs before any component is created, so later config reads find a
 * file. Both trackers exist before GriefListener, which receives them directly. CropBreakTracker
 * later reaches that listener through getGriefListener. On disable the incident log is saved if it
 * was created.
 */
package com.renledex.enderwatch;

import org.bukkit.plugin.java.JavaPlugin;

public class EnderWatch extends JavaPlugin {

    /**
     * Set in onEnable, so it is null before the plugin is enabled.
     */
    private static EnderWatch instance;
    private IncidentLog    incidentLog;
    private ConfigManager  configManager;
    private LagGriefTracker lagGriefTracker;
    private CropBreakTracker cropBreakTracker;
    private GriefListener  griefListener;

    /**
     * Held only here; it is not read from the config and starts off false.
     */
    private boolean debugMode = false;

    @Override
    public void onEnable() {
        instance = this;

        // Bukkit writes the bundled config.yml only if no file exists yet, so existing settings
        // are kept.
        saveDefaultConfig();

        configManager    = new ConfigManager(this);
        incidentLog      = new IncidentLog(this);
        lagGriefTracker  = new LagGriefTracker(this);
        cropBreakTracker = new CropBreakTracker(this);

        getServer().getPluginManager().registerEvents(new ActivityListener(this), this);

        griefListener = new GriefListener(this, lagGriefTracker, cropBreakTracker);
        getServer().getPluginManager().registerEvents(griefListener, this);

        EnderWatchCommand cmd = new EnderWatchCommand(this);
        getCommand("enderwatch").setExecutor(cmd);
        getCommand("enderwatch").setTabCompleter(cmd);

        getLogger().info("EnderWatch v" + getDescription().getVersion() + " enabled.");
    }

    @Override
    public void onDisable() {
        // The null check covers a disable that happens before onEnable created the log.
        if (incidentLog != null) incidentLog.save();
        getLogger().info("EnderWatch disabled.");
    }

    public static EnderWatch getInstance()  { return instance; }
    public IncidentLog    getIncidentLog()  { return incidentLog; }
    public ConfigManager  getCfg()          { return configManager; }
    public LagGriefTracker   getLagTracker()   { return lagGriefTracker; }
    public CropBreakTracker  getCropTracker()  { return cropBreakTracker; }
    public GriefListener     getGriefListener(){ return griefListener; }

    public boolean isDebugMode()          { return debugMode; }
    public void setDebugMode(boolean b)   { this.debugMode = b; }
}
