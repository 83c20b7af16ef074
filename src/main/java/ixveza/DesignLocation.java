package ixveza;

import org.bukkit.Location;

public class DesignLocation
{
	public Location location;
	boolean useCondition = false;
	boolean invert = false;
	final DesignManager manager;

	public DesignLocation(DesignManager manager, Location loc, boolean usecon, boolean invert)
	{
		this.manager = manager;
		location = loc;
		useCondition = usecon;
		this.invert = invert;
	}
}
