/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, SPECTATOR }
