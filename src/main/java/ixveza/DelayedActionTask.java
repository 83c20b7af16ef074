/*
 * Reports a single violation for one player when it runs. It keeps the listener that created it,
 * the player, that player's data and a limit. run passes these, along with three entries from its
 * string table, to the logger reached through DigPacketListener.getOwner. The fall distance is
 * read from the player data when the task runs, not when it is constructed.
 */
package ixveza;

import org.bukkit.entity.Player;

class DelayedActionTask implements Runnable
{

	final DigPacketListener owner;
	private final Player player;
	private final PlayerData data;
	private final double limit;
	private static final String[] strings;

	// Decodes the packed string table
	static {
		// Decodes three entries using the same length-prefixed XOR scheme as BlockDigListener, but
		// with its own per-position keys and mask.
		String[] decoded = new String[3];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char partLength = '\n';
		int offset = -1;
		while (packedLength > 0) {
			offset++;
			char[] chars = packed.substring(offset, offset + partLength).toCharArray();
			int pos = 0;
			do {
				int key;
				switch (pos % 7) {
					case 0:
						key = 43;
						break;
					case 1:
						key = 51;
						break;
					case 2:
						key = 17;
						break;
					case 3:
						key = 113;
						break;
					case 4:
						key = 56;
						break;
					case 5:
						key = 1;
						break;
					default:
						key = 54;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ (76 ^ key));
			} while (++pos < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((offset += partLength) < packedLength) {
				partLength = packed.charAt(offset);
				continue;
			}
			break;
		}
		strings = decoded;
	}
	
	DelayedActionTask(DigPacketListener owner,Player player,PlayerData data,double limit)
	{
		this.owner=owner;
		this.player=player;
		this.data=data;
		this.limit=limit;
	}
	
	@Override
	public void run() {
		
		// The boolean returned by the logger is not acted on; only the logging call itself has an
		// effect here.
		@SuppressWarnings("unused")
		boolean flagged = DigPacketListener.getOwner(this.owner).logger.logViolation(this.player, strings[1], strings[0], strings[2], this.data.fallDistance, this.limit);
	}

}
