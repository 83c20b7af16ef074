// Stand-in for the MagicSpells API (not the real library): only the members this plug-in calls.
package com.nisovin.magicspells.events;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

// A spell is about to take effect at a location; cancelling stops it there.
public class SpellTargetLocationEvent extends SpellEvent implements Cancellable {
	private static final HandlerList handlers = new HandlerList();

	private Location target;
	private boolean cancelled;

	public SpellTargetLocationEvent(String spellName, Player caster, Location target) {
		super(spellName, caster);
		this.target = target;
	}

	public Location getTargetLocation() {
		return this.target;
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
