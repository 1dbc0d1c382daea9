/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;

public class WorldInitEvent extends Event {
    private final World world;

    public WorldInitEvent(World world) { this.world = world; }

    public World getWorld() { return world; }
}
