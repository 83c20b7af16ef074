// Stand-in for the Heroes API (not the real library): only the members this plug-in calls.
package com.herocraftonline.heroes.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

// A player uses a Heroes skill (here by name); cancelling stops it.
public class SkillUseEvent extends Event implements Cancellable {
	private static final HandlerList handlers = new HandlerList();

	private final Player player;
	private final String skillName;
	private boolean cancelled;

	public SkillUseEvent(Player player, String skillName) {
		this.player = player;
		this.skillName = skillName;
	}

	public Player getPlayer() {
		return this.player;
	}

	public String getSkillName() {
		return this.skillName;
	}

	@Override
	public boolean isCancelled() {
		return this.cancelled;
	}

	@Override
	public void setCancelled(boolean cancel) {
		this.cancelled = cancel;
	}

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}
}
