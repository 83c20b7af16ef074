// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.event;

// Handlers run from LOWEST to MONITOR; a later handler has the last word.
public enum EventPriority {
	LOWEST(0), LOW(1), NORMAL(2), HIGH(3), HIGHEST(4), MONITOR(5);

	private final int slot;

	EventPriority(int slot) {
		this.slot = slot;
	}

	public int getSlot() {
		return this.slot;
	}
}
