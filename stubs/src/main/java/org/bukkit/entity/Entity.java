/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public abstract class Entity {
    private Location location;
    private Vector velocity = new Vector();

    protected Entity(Location location) { this.location = location.clone(); }

    /** Makes an entity of the given kind at the location; the world keeps it. */
    public static <T extends Entity> T create(Class<T> type, Location location) {
        try {
            return type.getDeclaredConstructor(Location.class).newInstance(location);
        } catch (ReflectiveOperationException unknown) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), unknown);
        }
    }

    public Location getLocation() { return location.clone(); }

    public World getWorld() { return location.getWorld(); }

    public boolean teleport(Location to) { location = to.clone(); return true; }

    public Vector getVelocity() { return velocity.clone(); }

    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }

    public void remove() { getWorld().remove(this); }
}
