// Stand-in for the Bukkit API, written from the calls EnderWatch makes; not the real API.
package org.bukkit.event;

/** Every event the stand-in fires can be cancelled. */
public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled()            { return cancelled; }
    public void setCancelled(boolean value) { this.cancelled = value; }
}
