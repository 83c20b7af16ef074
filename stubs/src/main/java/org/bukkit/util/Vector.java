// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.util;

// A mutable 3D vector: the arithmetic methods change this vector and return it.
public class Vector implements Cloneable {
	private static final double EPSILON = 0.000001;

	protected double x;
	protected double y;
	protected double z;

	public Vector() {
		this(0.0, 0.0, 0.0);
	}

	public Vector(int x, int y, int z) {
		this((double) x, (double) y, (double) z);
	}

	public Vector(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector add(Vector vec) {
		this.x += vec.x;
		this.y += vec.y;
		this.z += vec.z;
		return this;
	}

	public Vector subtract(Vector vec) {
		this.x -= vec.x;
		this.y -= vec.y;
		this.z -= vec.z;
		return this;
	}

	// Divides component by component.
	public Vector divide(Vector vec) {
		this.x /= vec.x;
		this.y /= vec.y;
		this.z /= vec.z;
		return this;
	}

	public Vector multiply(double m) {
		this.x *= m;
		this.y *= m;
		this.z *= m;
		return this;
	}

	public double length() {
		return Math.sqrt(lengthSquared());
	}

	public double lengthSquared() {
		return this.x * this.x + this.y * this.y + this.z * this.z;
	}

	public double distance(Vector o) {
		return Math.sqrt(distanceSquared(o));
	}

	public double distanceSquared(Vector o) {
		double dx = this.x - o.x;
		double dy = this.y - o.y;
		double dz = this.z - o.z;
		return dx * dx + dy * dy + dz * dz;
	}

	// The angle between the two vectors, in radians (0 to pi).
	public float angle(Vector other) {
		double cos = dot(other) / (length() * other.length());
		return (float) Math.acos(Math.max(-1.0, Math.min(1.0, cos)));
	}

	public double dot(Vector other) {
		return this.x * other.x + this.y * other.y + this.z * other.z;
	}

	// Scales this vector to length 1 (a zero vector becomes NaN).
	public Vector normalize() {
		double length = length();
		this.x /= length;
		this.y /= length;
		this.z /= length;
		return this;
	}

	public double getX() {
		return this.x;
	}

	public double getY() {
		return this.y;
	}

	public double getZ() {
		return this.z;
	}

	public int getBlockX() {
		return (int) Math.floor(this.x);
	}

	public int getBlockY() {
		return (int) Math.floor(this.y);
	}

	public int getBlockZ() {
		return (int) Math.floor(this.z);
	}

	public Vector setX(double x) {
		this.x = x;
		return this;
	}

	public Vector setY(int y) {
		this.y = y;
		return this;
	}

	public Vector setY(double y) {
		this.y = y;
		return this;
	}

	public Vector setZ(double z) {
		this.z = z;
		return this;
	}

	@Override
	public Vector clone() {
		try {
			return (Vector) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new Error(e);
		}
	}

	// Equal when every component differs by less than 0.000001.
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Vector)) {
			return false;
		}
		Vector other = (Vector) obj;
		// This stub has no class check, so a Vector can equal an instance of a subclass with the
		// same components, unlike Bukkit, whose equals also requires both objects to have the same
		// class.
		return Math.abs(this.x - other.x) < EPSILON && Math.abs(this.y - other.y) < EPSILON && Math.abs(this.z - other.z) < EPSILON;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 79 * hash + Double.hashCode(this.x);
		hash = 79 * hash + Double.hashCode(this.y);
		hash = 79 * hash + Double.hashCode(this.z);
		return hash;
	}

	@Override
	public String toString() {
		return this.x + "," + this.y + "," + this.z;
	}
}
