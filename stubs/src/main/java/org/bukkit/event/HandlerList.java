// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

// The listeners registered for one event class. The server registers a listener here for each of its handler methods
// and calls only the listeners still registered; unregister(listener) stops them.
public class HandlerList {
	private static final List<HandlerList> ALL = new ArrayList<>();

	private final Set<Listener> listeners = new LinkedHashSet<>();

	public HandlerList() {
		synchronized (ALL) {
			ALL.add(this);
		}
	}

	/**
	 * Takes a Listener and ignores a repeat here; Bukkit's register takes a RegisteredListener and
	 * throws IllegalStateException for one already registered.
	 */
	public synchronized void register(Listener listener) {
		this.listeners.add(listener);
	}

	public synchronized void unregister(Listener listener) {
		this.listeners.remove(listener);
	}

	public synchronized boolean isRegistered(Listener listener) {
		return this.listeners.contains(listener);
	}

	public synchronized Listener[] getListeners() {
		return this.listeners.toArray(new Listener[0]);
	}

	// Unregisters the listener from every event class.
	public static void unregisterAll(Listener listener) {
		synchronized (ALL) {
			for (HandlerList list : ALL) {
				list.unregister(listener);
			}
		}
	}
}
