/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.util;

public final class Vector implements Cloneable {
    private double x, y, z;

    public Vector() { this(0, 0, 0); }

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vector multiply(double factor) { x *= factor; y *= factor; z *= factor; return this; }

    public double length() { return Math.sqrt(x * x + y * y + z * z); }

    @Override public Vector clone() { return new Vector(x, y, z); }
}
