/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.generator;

import java.util.UUID;

public interface WorldInfo {
    String getName();

    UUID getUID();

    long getSeed();

    int getMinHeight();

    int getMaxHeight();
}
