/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit;

public enum Particle {
    DUST;

    public record DustOptions(Color color, float size) {}
}
