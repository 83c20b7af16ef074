/*
 * Carries the facts of one hit a check wants to change: the attacker, the target, the check's type
 * label, two check-specific counters, and the old and the proposed damage. All of them are fixed
 * at construction. Only the cancelled flag can change, and listeners set it through setCancelled.
 * A check that fires this event reads isCancelled afterwards to decide whether to apply
 * getNewDamage.
 */
package RentaVel;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a check removes a player's hit, so that other plug-ins can keep the hit by
 * cancelling this event. A new damage of -1 means the hit is removed.
 */
public class DamageModifiedEvent extends Event implements Cancellable {
	/**
	 * Bukkit finds listeners through the static getHandlerList, so both that method and
	 * getHandlers must return this one shared list.
	 */
	private static final HandlerList HANDLERS = new HandlerList();

	private final Player player;
	private final Entity entity;
	private final String type;
	private final int primaryStat;
	private final int secondaryStat;
	private final double damage;
	private final double newDamage;
	/**
	 * Starts false, so the damage change goes ahead unless some listener cancels it.
	 */
	private boolean cancelled = false;

	public DamageModifiedEvent(Player player, Entity entity, String type, int primaryStat, int secondaryStat, double damage, double newDamage) {
		this.player = player;
		this.entity = entity;
		this.type = type;
		this.primaryStat = primaryStat;
		this.secondaryStat = secondaryStat;
		this.damage = damage;
		this.newDamage = newDamage;
	}

	public Player getPlayer() {
		return this.player;
	}

	public Entity getEntity() {
		return this.entity;
	}

	public String getType() {
		return this.type;
	}

	public int getPrimaryStat() {
		return this.primaryStat;
	}

	public int getSecondaryStat() {
		return this.secondaryStat;
	}

	public double getDamage() {
		return this.damage;
	}

	public double getNewDamage() {
		return this.newDamage;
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
		return HANDLERS;
	}

	public static HandlerList getHandlerList() {
		return HANDLERS;
	}
}
