// Stand-in for the CrackShot API (not the real library): only the members this plug-in calls.
package com.shampaggon.crackshot.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

// A player fires a CrackShot weapon.
public class WeaponShootEvent extends Event {
	private static final HandlerList handlers = new HandlerList();

	private final Player player;
	private final String weaponTitle;

	public WeaponShootEvent(Player player, String weaponTitle) {
		this.player = player;
		this.weaponTitle = weaponTitle;
	}

	public Player getPlayer() {
		return this.player;
	}

	public String getWeaponTitle() {
		return this.weaponTitle;
	}

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}
}
