// Stand-in for the Bukkit API, written from the calls EnderWatch makes; not the real API.
package org.bukkit.block.data;

public interface Ageable extends BlockData {
    int getAge();
    int getMaximumAge();
}
