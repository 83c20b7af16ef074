/*
 * Advances the owner's owner to its next label. It loads a network from the data directory under
 * the current label and sends the player two messages naming that label. It then increments
 * lastIndex, opens a log and zeroes the on and off counters. The message texts come from a static
 * block that splits a stored text into chunks, each preceded by its length, and XORs each chunk
 * with a seven-position key.
 */
package ixveza;

import java.util.Objects;

import org.bukkit.entity.Player;

class PageAdvanceTask implements Runnable {
	final DelayedPunishTask owner;
	private final Player player;
	private static final String[] messages;

	static {
		// decodes the stored message texts, each chunk prefixed by its length
		String[] b = new String[3];
		int o = 0;
		String s = "";
		int m = s.length();
		// The first chunk has a fixed length of 15, and each later chunk's length is the character
		// just after the previous chunk.
		int k = 15;
		int j = -1;
		while (m > 0) {
			j++;
			char[] part = s.substring(j, j + k).toCharArray();
			int i = 0;
			do {
				int key;
				switch (i % 7) {
				case 0:
					key = 126;
					break;
				case 1:
					key = 122;
					break;
				case 2:
					key = 14;
					break;
				case 3:
					key = 121;
					break;
				case 4:
					key = 59;
					break;
				case 5:
					key = 54;
					break;
				default:
					key = 96;
					break;
				}
				part[i] = (char) (part[i] ^ (82 ^ key));
				i++;
			} while (i < part.length);
			b[o++] = new String(part).intern();
			// j moves past the decoded chunk; if text remains, the character there is the next
			// length, and the increment at the loop top steps over it.
			if ((j += k) < m) {
				k = s.charAt(j);
			} else {
				break;
			}
		}
		messages = b;
	}

	PageAdvanceTask(DelayedPunishTask owner, Player player) {
		this.owner = owner;
		this.player = player;
	}

	@Override
	public void run() {
		// The label at lastIndex is read before the increment below, so the load and the first
		// message use the same label.
		DelayedPunishTask.getOwner(owner).loadNetwork(DelayedPunishTask.getOwner(owner).dataDir, DelayedPunishTask.getOwner(owner).labels[DelayedPunishTask.getOwner(owner).lastIndex]);
		player.sendMessage(new StringBuilder(Objects.toString(messages[0], ""))
				.append(DelayedPunishTask.getOwner(owner).labels[DelayedPunishTask.getOwner(owner).lastIndex])
				.append(messages[2])
				.toString());
		player.sendMessage(messages[1]);
		DelayedPunishTask.getOwner(owner).lastIndex++;
		DelayedPunishTask.getOwner(owner).openLog();
		DelayedPunishTask.getOwner(owner).onCount = 0;
		DelayedPunishTask.getOwner(owner).offCount = 0;
	}
}
