// Stand-in for the mcMMO API (not the real library): only the members this plug-in calls.
package com.gmail.nossr50.api;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

// Whether a player's mcMMO super abilities are active. The stand-in server switches them with setActive.
public final class AbilityAPI {
	private static final Map<UUID, Set<String>> active = new ConcurrentHashMap<>();

	private AbilityAPI() {
	}

	// Stand-in server hook. ability: BERSERK, GIGA_DRILL_BREAKER, GREEN_TERRA, SERRATED_STRIKES, SKULL_SPLITTER,
	// SUPER_BREAKER or TREE_FELLER (case, '_' and spaces do not matter, so "gigaDrillBreaker" works too).
	public static void setActive(Player player, String ability, boolean on) {
		Set<String> abilities = active.computeIfAbsent(player.getUniqueId(), id -> ConcurrentHashMap.newKeySet());
		if (on) {
			abilities.add(key(ability));
		} else {
			abilities.remove(key(ability));
		}
	}

	public static boolean berserkEnabled(Player player) {
		return isActive(player, "BERSERK");
	}

	public static boolean gigaDrillBreakerEnabled(Player player) {
		return isActive(player, "GIGA_DRILL_BREAKER");
	}

	public static boolean greenTerraEnabled(Player player) {
		return isActive(player, "GREEN_TERRA");
	}

	public static boolean serratedStrikesEnabled(Player player) {
		return isActive(player, "SERRATED_STRIKES");
	}

	public static boolean skullSplitterEnabled(Player player) {
		return isActive(player, "SKULL_SPLITTER");
	}

	public static boolean superBreakerEnabled(Player player) {
		return isActive(player, "SUPER_BREAKER");
	}

	public static boolean treeFellerEnabled(Player player) {
		return isActive(player, "TREE_FELLER");
	}

	/**
	 * A player with no flags set through setActive gives false here; this stub reads only those
	 * flags, unlike mcMMO, whose AbilityAPI reads the player's own super ability mode.
	 */
	private static boolean isActive(Player player, String ability) {
		Set<String> abilities = active.get(player.getUniqueId());
		return abilities != null && abilities.contains(key(ability));
	}

	private static String key(String ability) {
		return ability.replace("_", "").replace(" ", "").toUpperCase(Locale.ROOT);
	}
}
