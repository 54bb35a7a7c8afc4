// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

public class Vector implements Cloneable {
    protected double x, y, z;

    public Vector() { }
    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public Vector(int x, int y, int z) { this((double) x, y, z); }
    public Vector(float x, float y, float z) { this((double) x, y, z); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vector setX(double x) { this.x = x; return this; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector setZ(double z) { this.z = z; return this; }
    public Vector setX(int x) { return setX((double) x); }
    public Vector setY(int y) { return setY((double) y); }
    public Vector setZ(int z) { return setZ((double) z); }

    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public Vector multiply(int m) { return multiply((double) m); }
    public Vector multiply(float m) { return multiply((double) m); }
    public Vector multiply(Vector v) { x *= v.x; y *= v.y; z *= v.z; return this; }
    public Vector zero() { x = 0; y = 0; z = 0; return this; }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public Vector normalize() { double l = length(); x /= l; y /= l; z /= l; return this; }
    public double dot(Vector v) { return x * v.x + y * v.y + z * v.z; }
    public double distanceSquared(Vector v) {
        double dx = x - v.x, dy = y - v.y, dz = z - v.z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distance(Vector v) { return Math.sqrt(distanceSquared(v)); }
    public Vector getCrossProduct(Vector o) {
        return new Vector(y * o.z - o.y * z, z * o.x - o.z * x, x * o.y - o.x * y);
    }
    public float angle(Vector other) {
        double cos = dot(other) / (length() * other.length());
        return (float) Math.acos(Math.max(-1, Math.min(1, cos)));
    }

    /** Rotates this vector about the axis by the angle in radians (right-hand rule). */
    public Vector rotateAroundAxis(Vector axis, double angle) {
        Vector u = axis.clone().normalize();
        double cos = Math.cos(angle), sin = Math.sin(angle), dot = dot(u);
        Vector cross = u.getCrossProduct(this);
        double nx = x * cos + cross.x * sin + u.x * dot * (1 - cos);
        double ny = y * cos + cross.y * sin + u.y * dot * (1 - cos);
        double nz = z * cos + cross.z * sin + u.z * dot * (1 - cos);
        x = nx;
        y = ny;
        z = nz;
        return this;
    }

    public Location toLocation(World world) { return new Location(world, x, y, z); }

    @Override public Vector clone() {
        try { return (Vector) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    /**
     * Unlike Bukkit, which also requires both objects to be of the same class, any Vector whose
     * coordinates each lie within 1e-6 counts as equal here.
     */
    @Override public boolean equals(Object o) {
        return o instanceof Vector v && Math.abs(x - v.x) < 1e-6 && Math.abs(y - v.y) < 1e-6 && Math.abs(z - v.z) < 1e-6;
    }
    /**
     * Hashes the coordinates rounded to millionths, where Bukkit hashes the raw double bits, so
     * hash values differ from Bukkit's.
     */
    @Override public int hashCode() { return java.util.Objects.hash(Math.round(x * 1e6), Math.round(y * 1e6), Math.round(z * 1e6)); }
    @Override public String toString() { return x + "," + y + "," + z; }
}
