// Stand-in for the Bukkit API, written from the calls EnderWatch makes; not the real API.
package org.bukkit.entity;

/** A plain mob; Wither and EnderCrystal are the kinds EnderWatch tells apart. */
public class Entity {

    private static int nextId = 1;
    private final int  entityId = nextId++;

    public int getEntityId() { return entityId; }
}
