/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.generator;

import org.bukkit.Material;
import org.bukkit.block.Biome;

/** The blocks a populator may read and write while its chunk is generated. */
public interface LimitedRegion {
    Material getType(int x, int y, int z);

    void setType(int x, int y, int z, Material type);

    Biome getBiome(int x, int y, int z);
}
