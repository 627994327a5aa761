// Stand-in for the Paper server: a place, with the direction looked in.
package org.bukkit;

import org.bukkit.util.Vector;

public class Location {
    private final double x, y, z;
    private Vector direction = new Vector();

    public Location(World world, double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vector getDirection() { return direction; }

    public Location setDirection(Vector direction) { this.direction = direction; return this; }

    /**
     * Prints just "x y z", unlike Paper's Location, which also names the world, yaw and pitch.
     */
    @Override
    public String toString() { return x + " " + y + " " + z; }
}
