// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.inventory.meta;

public interface ItemMeta extends Cloneable {
	ItemMeta clone();
}
