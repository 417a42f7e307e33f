// Stand-in for the Bukkit API, written from the calls EnderWatch makes; not the real API.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class CreatureSpawnEvent extends Event {

    public enum SpawnReason { NATURAL, SPAWNER, SPAWNER_EGG, DISPENSE_EGG, BREEDING, BUILD_WITHER, CUSTOM, DEFAULT }

    private final Entity      entity;
    private final Location    location;
    private final SpawnReason reason;

    public CreatureSpawnEvent(Entity entity, Location location, SpawnReason reason) {
        this.entity   = entity;
        this.location = location;
        this.reason   = reason;
    }

    public Entity getEntity()           { return entity; }
    public Location getLocation()       { return location; }
    public SpawnReason getSpawnReason() { return reason; }
}
