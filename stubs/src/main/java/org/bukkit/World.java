// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public interface World {
	String getName();

	World.Environment getEnvironment();

	// The block at these block coordinates (never null; air where nothing is set).
	Block getBlockAt(int x, int y, int z);

	// The chunk at these chunk coordinates (block coordinate >> 4).
	Chunk getChunkAt(int x, int z);

	// Whether the chunk at these chunk coordinates is loaded (asking does not load it).
	boolean isChunkLoaded(int x, int z);

	Entity spawnEntity(Location loc, EntityType type);

	public enum Environment {
		NORMAL(0), NETHER(-1), THE_END(1);

		private final int id;

		Environment(int id) {
			this.id = id;
		}

		public int getId() {
			return this.id;
		}
	}
}
