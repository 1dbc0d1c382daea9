/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit;

import java.util.Locale;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    /** "stone" and "minecraft:stone" give the same key; null for a malformed string. */
    public static NamespacedKey fromString(String text) {
        if (text == null || text.isEmpty()) return null;
        String[] parts = text.split(":", -1);
        if (parts.length > 2) return null;
        String namespace = parts.length == 2 ? parts[0] : "minecraft";
        String key = parts[parts.length - 1];
        if (!namespace.matches("[a-z0-9_.-]+") || !key.matches("[a-z0-9_./-]+")) return null;
        return new NamespacedKey(namespace, key);
    }

    public String getKey() { return key; }

    @Override public boolean equals(Object other) {
        return other instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }

    @Override public String toString() { return namespace + ":" + key; }
}
