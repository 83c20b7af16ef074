// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

// An entity looses a projectile from a bow (or a crossbow) with a force (for a bow 0..1, 1 fully drawn);
// cancelling keeps the projectile from being shot.
public class EntityShootBowEvent extends EntityEvent implements Cancellable {
	private static final HandlerList handlers = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}

	private final ItemStack bow;
	private final float force;
	private boolean cancel;

	@Override
	public boolean isCancelled() {
		return this.cancel;
	}

	@Override
	public void setCancelled(boolean cancel) {
		this.cancel = cancel;
	}

	public EntityShootBowEvent(LivingEntity shooter, ItemStack bow, float force) {
		super(shooter);
		this.bow = bow;
		this.force = force;
	}

	@Override
	public LivingEntity getEntity() {
		return (LivingEntity) this.entity;
	}

	public ItemStack getBow() {
		return this.bow;
	}

	public float getForce() {
		return this.force;
	}
}
