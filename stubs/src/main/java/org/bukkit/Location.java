// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

// A position in a world with a facing: yaw turns about the vertical axis (0 = +z, 90 = -x), pitch is up (-90) or down (90).
public class Location implements Cloneable {
	private World world;
	private double x;
	private double y;
	private double z;
	private float yaw;
	private float pitch;

	public Location(World world, double x, double y, double z) {
		this(world, x, y, z, 0.0F, 0.0F);
	}

	public Location(World world, double x, double y, double z, float yaw, float pitch) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
		this.yaw = yaw;
		this.pitch = pitch;
	}

	public World getWorld() {
		return this.world;
	}

	public void setWorld(World world) {
		this.world = world;
	}

	public Chunk getChunk() {
		return this.world.getChunkAt(getBlockX() >> 4, getBlockZ() >> 4);
	}

	public Block getBlock() {
		return this.world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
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

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void setZ(double z) {
		this.z = z;
	}

	public int getBlockX() {
		return locToBlock(this.x);
	}

	public int getBlockY() {
		return locToBlock(this.y);
	}

	public int getBlockZ() {
		return locToBlock(this.z);
	}

	public float getYaw() {
		return this.yaw;
	}

	public float getPitch() {
		return this.pitch;
	}

	public void setYaw(float yaw) {
		this.yaw = yaw;
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
	}

	// Unit vector of the facing given by yaw and pitch.
	public Vector getDirection() {
		double yawRad = Math.toRadians(this.yaw);
		double pitchRad = Math.toRadians(this.pitch);
		double horizontal = Math.cos(pitchRad);
		return new Vector(-horizontal * Math.sin(yawRad), -Math.sin(pitchRad), horizontal * Math.cos(yawRad));
	}

	// Sets yaw and pitch so that getDirection() points along the vector.
	public Location setDirection(Vector vector) {
		double vx = vector.getX();
		double vz = vector.getZ();
		if (vx == 0.0 && vz == 0.0) {
			this.pitch = vector.getY() > 0.0 ? -90.0F : 90.0F;
			return this;
		}
		double full = 2.0 * Math.PI;
		double theta = Math.atan2(-vx, vz);
		this.yaw = (float) Math.toDegrees((theta + full) % full);
		double horizontal = Math.sqrt(vx * vx + vz * vz);
		this.pitch = (float) Math.toDegrees(Math.atan(-vector.getY() / horizontal));
		return this;
	}

	public Location add(Vector vec) {
		this.x += vec.getX();
		this.y += vec.getY();
		this.z += vec.getZ();
		return this;
	}

	public Location add(double x, double y, double z) {
		this.x += x;
		this.y += y;
		this.z += z;
		return this;
	}

	public Location subtract(Location vec) {
		if (vec == null || vec.getWorld() != getWorld()) {
			throw new IllegalArgumentException("Cannot subtract Locations of differing worlds");
		}
		this.x -= vec.x;
		this.y -= vec.y;
		this.z -= vec.z;
		return this;
	}

	public Location subtract(Vector vec) {
		this.x -= vec.getX();
		this.y -= vec.getY();
		this.z -= vec.getZ();
		return this;
	}

	public Location subtract(double x, double y, double z) {
		this.x -= x;
		this.y -= y;
		this.z -= z;
		return this;
	}

	public double distance(Location o) {
		return Math.sqrt(distanceSquared(o));
	}

	public double distanceSquared(Location o) {
		if (o == null) {
			throw new IllegalArgumentException("Cannot measure distance to a null location");
		}
		if (o.getWorld() == null || getWorld() == null) {
			throw new IllegalArgumentException("Cannot measure distance to a null world");
		}
		if (o.getWorld() != getWorld()) {
			throw new IllegalArgumentException("Cannot measure distance between " + getWorld().getName() + " and " + o.getWorld().getName());
		}
		double dx = this.x - o.x;
		double dy = this.y - o.y;
		double dz = this.z - o.z;
		return dx * dx + dy * dy + dz * dz;
	}

	public Vector toVector() {
		return new Vector(this.x, this.y, this.z);
	}

	// Throws IllegalArgumentException when a coordinate or angle is NaN or infinite.
	public void checkFinite() throws IllegalArgumentException {
		if (!Double.isFinite(this.x) || !Double.isFinite(this.y) || !Double.isFinite(this.z)) {
			throw new IllegalArgumentException("coordinates not finite: " + this);
		}
		if (!Float.isFinite(this.yaw) || !Float.isFinite(this.pitch)) {
			throw new IllegalArgumentException("yaw or pitch not finite: " + this);
		}
	}

	public static int locToBlock(double loc) {
		return (int) Math.floor(loc);
	}

	@Override
	public Location clone() {
		try {
			return (Location) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new Error(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Location)) {
			return false;
		}
		Location other = (Location) obj;
		return this.world == other.world && Double.compare(this.x, other.x) == 0 && Double.compare(this.y, other.y) == 0
				&& Double.compare(this.z, other.z) == 0 && Float.compare(this.yaw, other.yaw) == 0
				&& Float.compare(this.pitch, other.pitch) == 0;
	}

	@Override
	public int hashCode() {
		int hash = 3;
		hash = 19 * hash + (this.world != null ? this.world.hashCode() : 0);
		hash = 19 * hash + Double.hashCode(this.x);
		hash = 19 * hash + Double.hashCode(this.y);
		hash = 19 * hash + Double.hashCode(this.z);
		hash = 19 * hash + Float.hashCode(this.pitch);
		hash = 19 * hash + Float.hashCode(this.yaw);
		return hash;
	}

	@Override
	public String toString() {
		// This stub writes the world's name after "world=", while Bukkit's Location.toString
		// writes the World object itself, so the text differs from what the server prints.
		return "Location{world=" + (this.world == null ? null : this.world.getName()) + ",x=" + this.x + ",y=" + this.y + ",z=" + this.z
				+ ",pitch=" + this.pitch + ",yaw=" + this.yaw + "}";
	}
}
