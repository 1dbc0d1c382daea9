/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.event;

/** Handlers run from LOW to MONITOR. */
public enum EventPriority { LOW, NORMAL, HIGH, HIGHEST, MONITOR }
