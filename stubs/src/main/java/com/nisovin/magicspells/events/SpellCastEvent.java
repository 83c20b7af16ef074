// Stand-in for the MagicSpells API (not the real library): only the members this plug-in calls.
package com.nisovin.magicspells.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

// A player starts casting a spell; cancelling stops the cast.
public class SpellCastEvent extends SpellEvent implements Cancellable {
	private static final HandlerList handlers = new HandlerList();

	private boolean cancelled;

	public SpellCastEvent(String spellName, Player caster) {
		super(spellName, caster);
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
