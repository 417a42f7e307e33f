// Stand-in for the Bukkit API, written from the calls EnderWatch makes; not the real API.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public class CreatureSpawnEvent extends EntitySpawnEvent {

    public enum SpawnReason { NATURAL, SPAWNER, SPAWNER_EGG, DISPENSE_EGG, BREEDING, BUILD_WITHER, CUSTOM, DEFAULT }

    private final SpawnReason reason;

    public CreatureSpawnEvent(Entity entity, Location location, SpawnReason reason) {
        super(entity, location);
        this.reason = reason;
    }

    public SpawnReason getSpawnReason() { return reason; }
}
