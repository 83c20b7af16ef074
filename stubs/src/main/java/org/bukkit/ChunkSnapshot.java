// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit;

// A copy of a chunk's blocks; x, y and z are relative to the chunk (0-15 across).
public interface ChunkSnapshot {
	int getX();

	int getZ();

	Material getBlockType(int x, int y, int z);

	// The y just above the highest non-air block in the column.
	int getHighestBlockYAt(int x, int z);
}
