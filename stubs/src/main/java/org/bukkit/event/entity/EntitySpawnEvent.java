// Stand-in for the Bukkit API, written from the calls EnderWatch makes; not the real API.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** Any entity's spawn; a creature's comes as the CreatureSpawnEvent below it, with a reason. */
public class EntitySpawnEvent extends Event {

    private final Entity   entity;
    private final Location location;

    public EntitySpawnEvent(Entity entity, Location location) {
        this.entity   = entity;
        this.location = location;
    }

    public Entity getEntity()     { return entity; }
    public Location getLocation() { return location; }
}
