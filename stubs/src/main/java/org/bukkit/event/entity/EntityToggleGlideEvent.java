// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

// An entity starts (isGliding true) or stops gliding; cancelling keeps the old state.
public class EntityToggleGlideEvent extends EntityEvent implements Cancellable {
	private static final HandlerList handlers = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}

	private final boolean isGliding;
	private boolean cancel;

	@Override
	public boolean isCancelled() {
		return this.cancel;
	}

	@Override
	public void setCancelled(boolean cancel) {
		this.cancel = cancel;
	}

	public EntityToggleGlideEvent(LivingEntity who, boolean isGliding) {
		super(who);
		this.isGliding = isGliding;
	}

	public boolean isGliding() {
		return this.isGliding;
	}
}
