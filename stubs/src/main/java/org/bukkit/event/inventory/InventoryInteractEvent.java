// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
	private final HumanEntity who;
	private boolean cancel;

	@Override
	public boolean isCancelled() {
		return this.cancel;
	}

	@Override
	public void setCancelled(boolean cancel) {
		this.cancel = cancel;
	}

	public InventoryInteractEvent(HumanEntity who) {
		this.who = who;
	}

	public HumanEntity getWhoClicked() {
		return this.who;
	}
}
