/*
 * Runs as a periodic task that walks the plugin's player collection and, for each player, decays
 * several per-player values, clears per-run counters and raises alerts or logged violations when
 * counts pass configured thresholds. State is shared with the plugin's name-keyed maps, with each
 * player's PlayerData fields and with ElytraBoostListener's launch points, while warnings belongs
 * to this task alone. Config keys and messages come from lookupStrings, which the static
 * initializer fills before any run.
 */
package ixveza;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;

class PlayerEffectGuard implements Runnable {
	/**
	 * Matched case-insensitively against active potion effect type names to choose the alert
	 * message.
	 */
	private final ArrayList<String> effectNames;
	int runCount;
	/**
	 * Warning level per player name: it rises when a counter passes its threshold and falls toward
	 * zero otherwise, and entries are never removed.
	 */
	HashMap<String, Integer> warnings;
	final PluginMain plugin;

	PlayerEffectGuard(PluginMain plugin, ArrayList<String> effectNames) {
		this.plugin = plugin;
		this.effectNames = effectNames;
		runCount = 0;
		warnings = new HashMap<>();
	}

	@Override
	public void run() {
		ConfigManager settings = PluginMain.configManager;
		// counts the runs (once each, whatever the number of players): 0 on every third
		if (++runCount > 2) runCount = 0;
		Iterator<Player> iterator = plugin.players.iterator();
		while (iterator.hasNext()) {
			Player player = iterator.next();
			PlayerData data = PlayerData.getData(player);
			// While positive, the level drops by the configured step and can overshoot below zero
			// once, so 0.3 with step 0.5 becomes -0.2 and is set to 0.0 on the next run.
			if (settings.hasValue(lookupStrings[7])) {
				if (data.decayingLevel > 0.0) {
					data.decayingLevel -= settings.getDouble(lookupStrings[8]);
				} else {
					data.decayingLevel = 0.0;
				}
			}
			if (plugin.fallDistances.containsKey(player.getName())) {
				double remaining = plugin.fallDistances.get(player.getName()) - settings.getDouble(lookupStrings[5]);
				plugin.fallDistances.put(player.getName(), remaining);
				// Strictly below zero, so a value that lands exactly on 0.0 stays for one more
				// run.
				if (remaining < 0.0) {
					plugin.fallDistances.remove(player.getName());
				}
			}
			// Default limit is 10.0. For the message, a matching effect overrides fire, and fire
			// overrides the default.
			if (data.triggerCount > settings.getDouble(lookupStrings[3], 10.0)) {
				String message = lookupStrings[12];
				if (player.getFireTicks() > 0) {
					message = lookupStrings[17];
				}
				Iterator<PotionEffect> iterator2 = player.getActivePotionEffects().iterator();
				while (iterator2.hasNext()) {
					PotionEffect potionEffect = iterator2.next();
					for (String effectName : effectNames) {
						if (potionEffect.getType().getName().equalsIgnoreCase(effectName)) {
							message = lookupStrings[16];
						}
					}
				}
				PluginMain.alerts.alert(player, lookupStrings[19], message);
			}
			// Reset on every run, so the limit above applies to the count gathered since the
			// previous run.
			data.triggerCount = 0;
			// Compares against System.nanoTime, so lastActiveTime and interval must use that
			// clock.
			if (data.lastActiveTime + PluginMain.alerts.interval < System.nanoTime()) data.recentlyActive = false;
			if (settings.getBoolean(lookupStrings[9])) {
				// only evaluated on every third run
				if (runCount == 0) {
					// Counting from 0 with the default limit 4.0, the fifth qualifying check makes
					// the level 5.0 and logs a violation. Other checks decay it by the configured
					// amount, 0.25 by default.
					if (data.eventCount < 1 && player.getActivePotionEffects().size() > 0 && data.recentlyActive) {
						data.violationLevel += 1.0;
						if (data.violationLevel > settings.getDouble(lookupStrings[15], 4.0, true)) {
							PluginMain.alerts.logViolation(player, lookupStrings[2], lookupStrings[6], lookupStrings[11],
									1.0, 1.0);
						}
					} else if (data.violationLevel > 0.0) {
						data.violationLevel -= settings.getDouble(lookupStrings[13], 0.25, true);
					}
					// Cleared only on evaluated runs, so events gather across three runs.
					data.eventCount = 0;
				}
			}
			if (plugin.decayingValues.containsKey(player.getName())) {
				double remaining = plugin.decayingValues.get(player.getName()) - 0.2;
				plugin.decayingValues.put(player.getName(), remaining);
				// Uses a fixed step of 0.2 and removes the entry at zero or below.
				if (remaining <= 0.0) {
					plugin.decayingValues.remove(player.getName());
				}
			}
			if (ElytraBoostListener.instance != null && ElytraBoostListener.instance.launchPoints.containsKey(player)) {
				Location location = (Location) ElytraBoostListener.instance.launchPoints.get(player);
				if (!PluginMain.alerts.isSafeBlock(player.getLocation().getBlock())) {
					// The stored launch Y drops by 1.5 times elevationFactor on each run the
					// player stands on a block that isSafeBlock rejects.
					location.setY(location.getY() - 1.5 * PluginMain.elevationFactor);
					ElytraBoostListener.instance.launchPoints.put(player, location);
				}
			}
			// Done before the optional counter check so that it happens even when that check is
			// off.
			plugin.lastTimes.remove(player.getName());
			plugin.reset(player);
			if (!settings.getBoolean(lookupStrings[14])) continue;
			if (!plugin.counters.containsKey(player.getName())) continue;
			int n = plugin.counters.get(player.getName());
			if (!warnings.containsKey(player.getName())) {
				warnings.put(player.getName(), 0);
			}
			// With a threshold of 5, a count of 7 raises warnings to 1 and logs it, and a later
			// count of 3 lowers it back to 0.
			if (n > settings.getDouble(lookupStrings[0], true)) {
				int warningCount = warnings.get(player.getName());
				warningCount++;
				warnings.put(player.getName(), warningCount);
				PluginMain.alerts.logViolation(player, lookupStrings[4], lookupStrings[10], lookupStrings[18], warningCount,
						settings.getDouble(lookupStrings[1], true));
			} else {
				int warningCount = warnings.get(player.getName());
				if (warningCount > 0) {
					warningCount--;
				}
				warnings.put(player.getName(), warningCount);
			}
			// The counter is removed after it is recorded, so the next run sees only new counts.
			data.lastCount = n;
			plugin.counters.remove(player.getName());
		}
	}

	private static final String[] lookupStrings;

	static {
		// Decodes each packed string chunk by chunk. Every character is XORed with the key mixed
		// with a constant chosen by its position modulo 7, and the result is interned. Position
		// starts at -1 so the first chunk begins at 0. Each later step lands on a length character
		// that the increment then skips. Once the first string is used up, the loop repeats on a
		// second one with key 110 and a first chunk length of 9.
		String[] decoded = new String[20];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 28;
		int position = -1;
		int key = 11;
		boolean lastPart = false;
		while (packedLength > 0) {
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			char[] chars = chunk.toCharArray();
			int index = 0;
			do {
				chars[index] = (char) (chars[index] ^ (key ^ (index % 7 != 0 ? (index % 7 != 1 ? (index % 7 != 2 ? (index % 7 != 3 ? (index % 7 != 4 ?
						(index % 7 != 5 ? 115 : 115) : 123) : 112) : 125) : 126) : 22)));
				index++;
			} while (chars.length > index);
			decoded[count++] = new String(chars).intern();
			// each further chunk is prefixed by its length
			position += chunkLength;
			if (position < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			// the second table is decoded with a different key
			packed = "";
			packedLength = packed.length();
			chunkLength = 9;
			position = -1;
			key = 110;
			lastPart = true;
		}
		lookupStrings = decoded;
	}

}
