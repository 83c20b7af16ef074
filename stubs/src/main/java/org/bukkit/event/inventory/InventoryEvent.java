// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;

// Base of the inventory events (the stand-in keeps no inventory view).
public abstract class InventoryEvent extends Event {
	public InventoryEvent() {
	}
}
