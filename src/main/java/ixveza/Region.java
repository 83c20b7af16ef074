/*
 * Holds a centre location and a range; the range is set once and only read afterwards, while
 * center stays public and can be reassigned.
 */
package ixveza;

import org.bukkit.Location;

/**
 * An area around a centre point; the NoFall check leaves a player alone while he is inside the
 * one recorded for him.
 */
public class Region {
	public Location center;
	private double range;

	public Region(Location center, double range) {
		this.center = center;
		this.range = range;
	}

	public double getRange() {
		return this.range;
	}
}
