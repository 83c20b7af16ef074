package ixveza;

import org.bukkit.Location;
import org.bukkit.Material;

public class DesignBlock
{
	Location location;
	Material material;
	final DesignManager manager;

	public DesignBlock(DesignManager manager, Location nloc, Material nmat)
	{
		this.manager = manager;
		location = nloc;
		material = nmat;
	}
}
