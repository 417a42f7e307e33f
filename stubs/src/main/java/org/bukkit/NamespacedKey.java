// Stand-in for the Bukkit API, written from the calls EnderWatch makes; not the real API.
package org.bukkit;

public class NamespacedKey {

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key       = key;
    }

    @Override
    public String toString() { return namespace + ":" + key; }
}
