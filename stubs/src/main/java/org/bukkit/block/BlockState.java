// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.block;

import org.bukkit.Material;

// A captured copy of a block; update puts the copy back into the world.
public interface BlockState {
	Block getBlock();

	Material getType();

	// Writes the state back (force: even if the block's type changed meanwhile); true when written.
	boolean update(boolean force);
}
