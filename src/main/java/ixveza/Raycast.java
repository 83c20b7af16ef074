/*
 * Samples points along a segment, no more than 0.1 blocks apart, and tests the block at each point
 * for solidity or occlusion.
 */
package ixveza;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;

/**
 * Walks the straight line between two points in small steps and reports the first block in the
 * way.
 */
public final class Raycast {
	// the type of the block the last blocked line ran into
	public static Material lastHit;

	private static final double STEP = 0.1;

	private Raycast() {
	}

	// True if a block stands on the line from a to b: any solid block, or with occludingOnly
	// only full opaque cubes. The block's type is kept in lastHit.
	public static boolean isBlocked(Location a, Location b, boolean occludingOnly) {
		double length = a.distance(b);
		Location point = a.clone();
		// A distance of 0.35 gives 4 steps of 0.0875 each. The loop runs steps + 1 times, so the
		// blocks at both a and b are tested, and a zero length still tests a's block once.
		double steps = Math.ceil(length / STEP);
		double dx = steps == 0 ? 0 : (b.getX() - a.getX()) / steps;
		double dy = steps == 0 ? 0 : (b.getY() - a.getY()) / steps;
		double dz = steps == 0 ? 0 : (b.getZ() - a.getZ()) / steps;
		for (int i = 0; i <= steps; i++) {
			Block block = point.getBlock();
			Material type = block.getType();
			if (occludingOnly ? type.isOccluding() : type.isSolid()) {
				// lastHit is a shared static: every blocked call overwrites it, and a call that
				// hits nothing leaves it as it was.
				lastHit = type;
				return true;
			}
			point.add(dx, dy, dz);
		}
		return false;
	}

	// True if a solid block stands on the line from a to b.
	public static boolean intersects(Location a, Location b) {
		return isBlocked(a, b, false);
	}
}
