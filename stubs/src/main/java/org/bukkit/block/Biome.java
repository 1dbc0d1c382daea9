/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.block;

import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class Biome implements Keyed {
    public static final Biome PLAINS = new Biome("plains");
    public static final Biome DESERT = new Biome("desert");
    private static final Map<NamespacedKey, Biome> ALL = Map.of(PLAINS.key, PLAINS, DESERT.key, DESERT);

    private final NamespacedKey key;

    private Biome(String name) { key = NamespacedKey.minecraft(name); }

    public static Biome byKey(NamespacedKey key) { return ALL.get(key); }

    @Override public NamespacedKey getKey() { return key; }
}
