// Stand-in for the ProtocolLib 4.x API (not the real library): only the members this plug-in calls.
package com.comphenix.protocol.events;

// The order in which packet listeners are called: LOWEST first, MONITOR last.
public enum ListenerPriority {
	LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
