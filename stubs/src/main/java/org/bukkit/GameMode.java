// Stand-in for the Bukkit API, written from the calls EnderWatch makes; not the real API.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE }
