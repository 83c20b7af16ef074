// Stand-in for the ProtocolLib 4.x API (not the real library): only the members this plug-in calls.
package com.comphenix.protocol.events;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.comphenix.protocol.PacketType;

// The packet types a listener wants to see in one direction, and its priority.
public class ListeningWhitelist {
	private final ListenerPriority priority;
	private final Set<PacketType> types;

	public ListeningWhitelist(ListenerPriority priority, Set<PacketType> types) {
		this.priority = priority;
		this.types = Collections.unmodifiableSet(new LinkedHashSet<>(types));
	}

	public ListenerPriority getPriority() {
		return this.priority;
	}

	public Set<PacketType> getTypes() {
		return this.types;
	}
}
