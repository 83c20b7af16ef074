// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;

// A creative-mode client puts an item of its choice into a slot; the cursor is that item. Shares InventoryClickEvent's handler list.
public class InventoryCreativeEvent extends InventoryClickEvent {
	private ItemStack item;

	public InventoryCreativeEvent(HumanEntity who, int slot, ItemStack newItem) {
		super(who, slot);
		this.item = newItem;
	}

	public ItemStack getCursor() {
		return this.item;
	}

	public void setCursor(ItemStack item) {
		this.item = item;
	}
}
