// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.event;

// Base of every event. Each concrete event class holds its own static HandlerList (getHandlerList) and returns it from getHandlers.
public abstract class Event {
	private final boolean async;

	public Event() {
		this(false);
	}

	public Event(boolean isAsync) {
		this.async = isAsync;
	}

	public abstract HandlerList getHandlers();

	public String getEventName() {
		return getClass().getSimpleName();
	}

	// True for events fired off the main thread.
	public final boolean isAsynchronous() {
		return this.async;
	}
}
