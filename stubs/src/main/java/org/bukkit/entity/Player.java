// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender {
	boolean isOnline();

	boolean isFlying();

	void setFlying(boolean value);

	boolean getAllowFlight();

	float getFlySpeed();

	boolean isSneaking();

	boolean isSprinting();

	void kickPlayer(String message);

	// Shows the player a block that is not in the world (the world is not changed).
	@Deprecated
	void sendBlockChange(Location loc, Material material, byte data);

	void sendBlockChange(Location loc, BlockData block);
}
