/*
 * Bundles a location with the useCondition and invert flags and the owning manager; DesignSaveTask
 * encodes these points into saved designs.
 */
package ixveza;

import org.bukkit.Location;

public class DesignLocation
{
	public Location location;
	boolean useCondition = false;
	boolean invert = false;
	final DesignManager manager;

	public DesignLocation(DesignManager manager, Location location, boolean useCondition, boolean invert)
	{
		this.manager = manager;
		this.location = location;
		this.useCondition = useCondition;
		this.invert = invert;
	}
}
