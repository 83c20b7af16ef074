// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.entity;

import org.bukkit.GameMode;

public interface HumanEntity extends LivingEntity {
	@Override
	String getName();

	GameMode getGameMode();

	void setGameMode(GameMode mode);

	boolean isBlocking();
}
