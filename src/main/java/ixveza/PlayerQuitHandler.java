/*
 * Scheduled check that keeps a per-player score in PluginMain.knockbackLevels and acts once the
 * score passes a configured threshold. For an online player found in playerStates, the score rises
 * by 2. If the old value exceeded the threshold, the score is reset to half of another config
 * value, and the configured actions run: an optional synthetic PlayerQuitEvent, an optional
 * message to players in plugin.players who hold a permission, and console commands built from a
 * template with the player's name substituted. The playerStates entry is then removed, while
 * players absent from that map have their score lowered by 2.
 */
package ixveza;

import java.util.Iterator;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;

class PlayerQuitHandler implements Runnable {

	final PluginMain plugin;
	private final Player player;
	/**
	 * Table of config keys, texts and tokens, filled once by the static block and indexed directly
	 * by run.
	 */
	private static final String strings[];

	static {
		String[] decoded = new String[11];
		int count = 0;
		// Two packed blocks of length-prefixed segments, each with its own key
		String packed = "";
		int packedLength = packed.length();
		int segmentLength = 8;
		int position = -1;
		// Each block holds segments whose length is given by the character just before them,
		// except the first, which uses the initial segmentLength. After a block ends, a second
		// block with its own first length and key is read, and lastBlock stops the loop after it.
		int key = 94;
		boolean lastBlock = false;
		for (; packedLength > 0;) {
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0 :
						mask = 84;
						break;
					case 1 :
						mask = 44;
						break;
					case 2 :
						mask = 64;
						break;
					case 3 :
						mask = 123;
						break;
					case 4 :
						mask = 31;
						break;
					case 5 :
						mask = 71;
						break;
					default :
						mask = 67;
				}
				// The XOR value combines the block's key with a mask chosen by index modulo 7, so
				// the mask pattern repeats every seven characters.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < packedLength) {
				segmentLength = packed.charAt(position);
				continue;
			}
			if (lastBlock)
				break;
			packed = "";
			packedLength = packed.length();
			segmentLength = 19;
			position = -1;
			key = 101;
			lastBlock = true;
		}
		strings = decoded;
	}

	PlayerQuitHandler(PluginMain plugin, Player player) {
		this.plugin = plugin;
		this.player = player;
	}

	@Override
	public void run() {
		// Offline players are skipped entirely, so their score is neither raised nor lowered.
		if (!player.isOnline())
			return;
		if (plugin.playerStates.containsKey(player.getName())) {
			// A missing score starts at 0.0, so the unboxing cast below never reads null.
			if (!PluginMain.knockbackLevels.containsKey(player.getName()))
				PluginMain.knockbackLevels.put(player.getName(), 0.0);
			double score = (Double) PluginMain.knockbackLevels.get(player
				.getName());
			PluginMain.knockbackLevels.remove(player.getName());
			PluginMain.knockbackLevels.put(player.getName(), score + 2.0);
			// The comparison uses the score read before the +2. With a threshold of 5, a player at
			// 4 moves to 6 without triggering, and the next flagged run then triggers because 6 >
			// 5.
			if (score > PluginMain.configManager.getDouble(strings[9],
				true)) {
				PluginMain.knockbackLevels.remove(player.getName());
				PluginMain.knockbackLevels.put(player.getName(),
					PluginMain.configManager.getDouble(strings[2],
						true) / 2.0);

				String[] command = PluginMain.configManager.hasValue(strings[10]) ? PluginMain.configManager.getString(strings[10]).replace(
					strings[0],
					player.getName()).split("") : new String[0];
				if (PluginMain.configManager.getBoolean(strings[5]))
					Bukkit.getPluginManager().callEvent(new PlayerQuitEvent(player,strings[6]));

				if (PluginMain.configManager.getBoolean(strings[4]))
					for (Iterator iterator = plugin.players.iterator(); iterator.hasNext();) {
						Player p = (Player) iterator.next();
						if (p.hasPermission(strings[1]))
							p.sendMessage(new StringBuilder(
								player.getName())
									.append(strings[3])
									.toString());
					}
				for (int i = 0; i < command.length; i++) {
					if (command[i].toLowerCase()
						.contains(strings[7])) {
						plugin.getServer().dispatchCommand(
							plugin.getServer().getConsoleSender(),
							new StringBuilder(command[i])
									.append(strings[8])
									.toString());
					} else {
						plugin.getServer()
								.dispatchCommand(
										plugin.getServer()
												.getConsoleSender(),
										command[i]);
					}
				}
			}
			// Removing the state sends this player's next run down the decrement branch unless
			// playerStates is filled again first.
			plugin.playerStates.remove(player.getName());
			return;
		}
		// Unflagged runs lower the score by 2 with no floor, so the score can go negative.
		double score = (Double) PluginMain.knockbackLevels.getOrDefault(player.getName(), 0.0);
		PluginMain.knockbackLevels.put(player.getName(), score - 2.0);
	}
}
