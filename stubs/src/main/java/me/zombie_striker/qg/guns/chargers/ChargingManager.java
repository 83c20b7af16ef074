// Stand-in for the QualityArmory API (not the real library): only the members this plug-in calls.
package me.zombie_striker.qg.guns.chargers;

import java.util.ArrayList;
import java.util.List;

// The registered charging handlers; the stand-in server calls their shoot when a player fires a gun.
public class ChargingManager {
	private static final List<ChargingHandler> handlers = new ArrayList<>();

	public static synchronized void add(ChargingHandler handler) {
		handlers.add(handler);
	}

	// Stand-in server hook: the handlers registered so far.
	public static synchronized List<ChargingHandler> getHandlers() {
		return new ArrayList<>(handlers);
	}
}
