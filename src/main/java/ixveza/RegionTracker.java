/*
 * A public map of regions keyed by player name; its distance method passes straight through to
 * PluginMain.getDistance.
 */
package ixveza;

import java.util.HashMap;

import org.bukkit.Location;

/**
 * The region recorded for each player, by name (PluginMain.tracker).
 */
public class RegionTracker {
	public HashMap<String, Region> entries = new HashMap<>();

	public double distance(Location a, Location b) {
		return PluginMain.getDistance(a, b);
	}
}
