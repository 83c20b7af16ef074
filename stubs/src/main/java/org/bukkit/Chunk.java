// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

public interface Chunk {
	int getX();

	int getZ();

	World getWorld();

	ChunkSnapshot getChunkSnapshot();

	Entity[] getEntities();

	BlockState[] getTileEntities();
}
