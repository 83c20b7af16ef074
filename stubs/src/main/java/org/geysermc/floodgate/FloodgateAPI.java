// Stand-in for the Floodgate 1.x API (not the real library): only the members this plug-in calls.
package org.geysermc.floodgate;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

// Tells whether a player joined through Geyser from Bedrock Edition; the stand-in server records who did.
public class FloodgateAPI {
	private static final Set<UUID> bedrockPlayers = ConcurrentHashMap.newKeySet();

	public static boolean isBedrockPlayer(Player player) {
		return isBedrockPlayer(player.getUniqueId());
	}

	public static boolean isBedrockPlayer(UUID uuid) {
		return bedrockPlayers.contains(uuid);
	}

	// Stand-in server hooks: a Bedrock player joins / leaves.
	public static void addBedrockPlayer(UUID uuid) {
		bedrockPlayers.add(uuid);
	}

	public static void removeBedrockPlayer(UUID uuid) {
		bedrockPlayers.remove(uuid);
	}
}
