// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.util;

// An axis-aligned box given by its two opposite corners (min <= max on every axis).
public class BoundingBox implements Cloneable {
	private double minX;
	private double minY;
	private double minZ;
	private double maxX;
	private double maxY;
	private double maxZ;

	// An empty box at the origin.
	public BoundingBox() {
		this(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
	}

	// The box between the two corners, in either order.
	public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
		this.minX = Math.min(x1, x2);
		this.minY = Math.min(y1, y2);
		this.minZ = Math.min(z1, z2);
		this.maxX = Math.max(x1, x2);
		this.maxY = Math.max(y1, y2);
		this.maxZ = Math.max(z1, z2);
	}

	public double getMinX() {
		return this.minX;
	}

	public double getMinY() {
		return this.minY;
	}

	public double getMinZ() {
		return this.minZ;
	}

	public Vector getMin() {
		return new Vector(this.minX, this.minY, this.minZ);
	}

	public double getMaxX() {
		return this.maxX;
	}

	public double getMaxY() {
		return this.maxY;
	}

	public double getMaxZ() {
		return this.maxZ;
	}

	public Vector getMax() {
		return new Vector(this.maxX, this.maxY, this.maxZ);
	}

	public double getWidthX() {
		return this.maxX - this.minX;
	}

	public double getWidthZ() {
		return this.maxZ - this.minZ;
	}

	public double getHeight() {
		return this.maxY - this.minY;
	}

	public double getCenterX() {
		return this.minX + getWidthX() * 0.5;
	}

	public double getCenterY() {
		return this.minY + getHeight() * 0.5;
	}

	public double getCenterZ() {
		return this.minZ + getWidthZ() * 0.5;
	}

	public Vector getCenter() {
		return new Vector(getCenterX(), getCenterY(), getCenterZ());
	}

	// Grows the box by the amount on every side (shrinks it for a negative amount, down to its centre).
	public BoundingBox expand(double expansion) {
		double x = Math.max(expansion, -getWidthX() / 2.0);
		double y = Math.max(expansion, -getHeight() / 2.0);
		double z = Math.max(expansion, -getWidthZ() / 2.0);
		this.minX -= x;
		this.minY -= y;
		this.minZ -= z;
		this.maxX += x;
		this.maxY += y;
		this.maxZ += z;
		return this;
	}

	public BoundingBox shift(double shiftX, double shiftY, double shiftZ) {
		this.minX += shiftX;
		this.minY += shiftY;
		this.minZ += shiftZ;
		this.maxX += shiftX;
		this.maxY += shiftY;
		this.maxZ += shiftZ;
		return this;
	}

	// True when the boxes share some volume (touching faces do not count).
	public boolean overlaps(BoundingBox other) {
		return this.minX < other.maxX && this.maxX > other.minX && this.minY < other.maxY && this.maxY > other.minY
				&& this.minZ < other.maxZ && this.maxZ > other.minZ;
	}

	// True for a point inside the box; the min faces count as inside, the max faces do not.
	public boolean contains(double x, double y, double z) {
		return x >= this.minX && x < this.maxX && y >= this.minY && y < this.maxY && z >= this.minZ && z < this.maxZ;
	}

	public boolean contains(Vector position) {
		return contains(position.getX(), position.getY(), position.getZ());
	}

	@Override
	public BoundingBox clone() {
		try {
			return (BoundingBox) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new Error(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BoundingBox)) {
			return false;
		}
		BoundingBox o = (BoundingBox) obj;
		// This stub compares the corners with ==, so 0.0 and -0.0 count as equal and a NaN corner
		// never matches, unlike Bukkit, which compares the bit patterns from
		// Double.doubleToLongBits.
		return this.minX == o.minX && this.minY == o.minY && this.minZ == o.minZ && this.maxX == o.maxX && this.maxY == o.maxY
				&& this.maxZ == o.maxZ;
	}

	@Override
	public int hashCode() {
		int hash = 1;
		for (double d : new double[] { this.minX, this.minY, this.minZ, this.maxX, this.maxY, this.maxZ }) {
			hash = 31 * hash + Double.hashCode(d);
		}
		return hash;
	}

	@Override
	public String toString() {
		return "BoundingBox [minX=" + this.minX + ", minY=" + this.minY + ", minZ=" + this.minZ + ", maxX=" + this.maxX + ", maxY="
				+ this.maxY + ", maxZ=" + this.maxZ + "]";
	}
}
