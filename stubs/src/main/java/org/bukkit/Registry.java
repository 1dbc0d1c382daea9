/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit;

import org.bukkit.block.Biome;

public interface Registry<T> {
    Registry<Biome> BIOME = key -> Biome.byKey(key);

    T get(NamespacedKey key);
}
