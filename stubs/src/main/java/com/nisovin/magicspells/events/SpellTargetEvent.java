// Stand-in for the MagicSpells API (not the real library): only the members this plug-in calls.
package com.nisovin.magicspells.events;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

// A spell is about to hit a living entity; cancelling spares the target.
public class SpellTargetEvent extends SpellEvent implements Cancellable {
	private static final HandlerList handlers = new HandlerList();

	private LivingEntity target;
	private boolean cancelled;

	public SpellTargetEvent(String spellName, Player caster, LivingEntity target) {
		super(spellName, caster);
		this.target = target;
	}

	public LivingEntity getTarget() {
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
