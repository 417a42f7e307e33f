// Stand-in for the Bukkit API, written from the calls EnderWatch makes; not the real API.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/** A player, online or known from an earlier join; what it is sent is printed as "[to name] ...". */
public class Player implements CommandSender, OfflinePlayer {

    private final String name;
    private final UUID   uuid;
    private GameMode     gameMode = GameMode.SURVIVAL;
    private Location     location;
    /** "op" holds every node; anything else is the one node this player holds. */
    private String       grant;

    public Player(String name) {
        this.name = name;
        // The offline-mode rule: the same name always gets the same UUID.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName()                 { return name; }
    public UUID getUniqueId()               { return uuid; }
    public GameMode getGameMode()           { return gameMode; }
    public void setGameMode(GameMode mode)  { this.gameMode = mode; }
    public Location getLocation()           { return location; }
    public World getWorld()                 { return location.getWorld(); }
    public void teleport(Location location) { this.location = location; }
    public void setGrant(String grant)      { this.grant = grant; }

    public boolean hasPermission(String node) {
        return "op".equals(grant) || node.equalsIgnoreCase(grant);
    }

    public void sendMessage(String message) {
        Bukkit.getServer().print("[to " + name + "] " + ChatColor.stripColor(message));
    }

    public Spigot spigot() { return new Spigot(); }

    public class Spigot {
        public void sendMessage(BaseComponent... message) { Bukkit.getServer().send(name, message); }
    }
}
