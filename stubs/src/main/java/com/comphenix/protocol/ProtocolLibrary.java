// Stand-in for the ProtocolLib 4.x API (not the real library): only the members this plug-in calls.
package com.comphenix.protocol;

// Holds the one protocol manager of the server.
public class ProtocolLibrary {
	private static final StandInProtocolManager manager = new StandInProtocolManager();

	// The manager, a StandInProtocolManager, which the stand-in server also drives (cast to reach its hooks).
	public static ProtocolManager getProtocolManager() {
		// This manager exists as soon as the class loads and is never replaced, while ProtocolLib
		// sets its manager only when ProtocolLib itself loads.
		return manager;
	}
}
