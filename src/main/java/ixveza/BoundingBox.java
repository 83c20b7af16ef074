/*
 * Holds a box as six public coordinates, always ordered min ≤ max by the corner constructor. It
 * can be built from two corners, two vectors or a Bukkit box. expand and union change the box in
 * place and return it for chaining, so a caller who needs the original takes copy() first.
 * intersects is the overlap test the traces use.
 */
package ixveza;

import org.bukkit.util.Vector;

/**
 * An axis-aligned box (min corner, max corner) for hit traces. Kept apart from Bukkit's own box so
 * that it also works on servers whose API has none.
 */
public class BoundingBox {
	public double minX;
	public double minY;
	public double minZ;
	public double maxX;
	public double maxY;
	public double maxZ;

	// An empty box at the origin.
	public BoundingBox() {
		this(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
	}

	// The box between two opposite corners, given in either order.
	public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
		// Sorting each axis here lets the other methods assume min ≤ max without checking it
		// again.
		this.minX = Math.min(x1, x2);
		this.minY = Math.min(y1, y2);
		this.minZ = Math.min(z1, z2);
		this.maxX = Math.max(x1, x2);
		this.maxY = Math.max(y1, y2);
		this.maxZ = Math.max(z1, z2);
	}

	public BoundingBox(org.bukkit.util.BoundingBox box) {
		this(box.getMinX(), box.getMinY(), box.getMinZ(), box.getMaxX(), box.getMaxY(), box.getMaxZ());
	}

	public BoundingBox(Vector min, Vector max) {
		this(min.getX(), min.getY(), min.getZ(), max.getX(), max.getY(), max.getZ());
	}

	public BoundingBox copy() {
		return new BoundingBox(this.minX, this.minY, this.minZ, this.maxX, this.maxY, this.maxZ);
	}

	public Vector getCenter() {
		// Example: a box from (0,0,0) to (1,2,1) has its centre at (0.5, 1, 0.5).
		return new Vector((this.minX + this.maxX) / 2.0, (this.minY + this.maxY) / 2.0, (this.minZ + this.maxZ) / 2.0);
	}

	// Grows this box by the amount on every side.
	public BoundingBox expand(double amount) {
		// Example: expand(0.5) on a unit box from 0 to 1 gives −0.5 to 1.5 on every axis. A
		// negative amount shrinks the box and can leave min above max.
		this.minX -= amount;
		this.minY -= amount;
		this.minZ -= amount;
		this.maxX += amount;
		this.maxY += amount;
		this.maxZ += amount;
		return this;
	}

	// Grows this box to take in the other one as well.
	public BoundingBox union(BoundingBox other) {
		// The result is the smallest box holding both, so any gap between them is included.
		this.minX = Math.min(this.minX, other.minX);
		this.minY = Math.min(this.minY, other.minY);
		this.minZ = Math.min(this.minZ, other.minZ);
		this.maxX = Math.max(this.maxX, other.maxX);
		this.maxY = Math.max(this.maxY, other.maxY);
		this.maxZ = Math.max(this.maxZ, other.maxZ);
		return this;
	}

	// True when the two boxes share some volume.
	public boolean intersects(BoundingBox other) {
		// The comparisons are strict, so boxes that only touch, with one maxX equal to the other's
		// minX, do not intersect.
		return this.minX < other.maxX && this.maxX > other.minX && this.minY < other.maxY && this.maxY > other.minY
				&& this.minZ < other.maxZ && this.maxZ > other.minZ;
	}
}
