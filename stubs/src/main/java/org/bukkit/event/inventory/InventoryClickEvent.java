// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;

// A click on an inventory slot.
public class InventoryClickEvent extends InventoryInteractEvent {
	private static final HandlerList handlers = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}

	private final int slot;

	public InventoryClickEvent(HumanEntity who, int slot) {
		super(who);
		this.slot = slot;
	}

	public int getSlot() {
		return this.slot;
	}
}
