// Stand-in for the Floodgate 2.x API (not the real library): only the members this plug-in calls.
package org.geysermc.floodgate.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

// Tells whether a player joined through Geyser from Bedrock Edition; the stand-in server records who did.
public interface FloodgateApi {
	static FloodgateApi getInstance() {
		return Holder.API;
	}

	boolean isFloodgatePlayer(UUID uuid);

	// Stand-in server hooks: a Bedrock player joins / leaves.
	static void addBedrockPlayer(UUID uuid) {
		Holder.BEDROCK_PLAYERS.add(uuid);
	}

	static void removeBedrockPlayer(UUID uuid) {
		Holder.BEDROCK_PLAYERS.remove(uuid);
	}

	final class Holder {
		private static final Set<UUID> BEDROCK_PLAYERS = ConcurrentHashMap.newKeySet();
		private static final FloodgateApi API = BEDROCK_PLAYERS::contains;

		private Holder() {
		}
	}
}
