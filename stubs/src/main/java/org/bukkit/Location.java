/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public final class Location implements Cloneable {
    private World world;
    private double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0, 0); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }

    public World getWorld() { return world; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    public Block getBlock() { return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ()); }

    public Location add(double dx, double dy, double dz) { x += dx; y += dy; z += dz; return this; }

    public Location add(Vector v) { return add(v.getX(), v.getY(), v.getZ()); }

    /** The unit vector the yaw and pitch look along. */
    public Vector getDirection() {
        double xz = Math.cos(Math.toRadians(pitch));
        return new Vector(-xz * Math.sin(Math.toRadians(yaw)), -Math.sin(Math.toRadians(pitch)),
                xz * Math.cos(Math.toRadians(yaw)));
    }

    /**
     * No world check here. Bukkit throws an exception when either world is null or the two worlds
     * differ.
     */
    public double distanceSquared(Location other) {
        return Math.pow(x - other.x, 2) + Math.pow(y - other.y, 2) + Math.pow(z - other.z, 2);
    }

    @Override public Location clone() { return new Location(world, x, y, z, yaw, pitch); }

    /**
     * Yaw and pitch are not compared here, unlike Bukkit, whose equals also requires them to
     * match.
     */
    @Override public boolean equals(Object other) {
        return other instanceof Location l && l.world == world && l.x == x && l.y == y && l.z == z;
    }

    @Override public int hashCode() { return Double.hashCode(x) * 31 + Double.hashCode(z); }

    @Override public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z + "}";
    }
}
