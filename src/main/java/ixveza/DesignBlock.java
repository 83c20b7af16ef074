/*
 * Holds one parsed design block: its world location, its material and the manager that produced
 * it.
 */
package ixveza;

import org.bukkit.Location;
import org.bukkit.Material;

public class DesignBlock
{
	Location location;
	Material material;
	final DesignManager manager;

	public DesignBlock(DesignManager manager, Location location, Material material)
	{
		this.manager = manager;
		this.location = location;
		this.material = material;
	}
}
