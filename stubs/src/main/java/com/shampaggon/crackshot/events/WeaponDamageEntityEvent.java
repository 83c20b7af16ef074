// Stand-in for the CrackShot API (not the real library): only the members this plug-in calls.
package com.shampaggon.crackshot.events;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

// A CrackShot weapon is about to damage an entity. The damager is what hit it: the shooting player, or the projectile.
public class WeaponDamageEntityEvent extends Event implements Cancellable {
	private static final HandlerList handlers = new HandlerList();

	private final Player player;
	private final Entity victim;
	private final Entity damager;
	private final String weaponTitle;
	private double damage;
	private boolean cancelled;

	public WeaponDamageEntityEvent(Player player, Entity victim, Entity damager, String weaponTitle, double damage) {
		this.player = player;
		this.victim = victim;
		this.damager = damager;
		this.weaponTitle = weaponTitle;
		this.damage = damage;
	}

	public Player getPlayer() {
		return this.player;
	}

	public Entity getVictim() {
		return this.victim;
	}

	public Entity getDamager() {
		return this.damager;
	}

	public String getWeaponTitle() {
		return this.weaponTitle;
	}

	public double getDamage() {
		return this.damage;
	}

	public void setDamage(double damage) {
		this.damage = damage;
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
