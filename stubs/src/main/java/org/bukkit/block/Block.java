// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
	World getWorld();

	int getX();

	int getY();

	int getZ();

	Material getType();

	void setType(Material type);

	BlockData getBlockData();

	Location getLocation();

	BlockState getState();
}
