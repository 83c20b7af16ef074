/*
 * Resends the real block data for replaced blocks near each player in core.players that the player
 * can see from eye level, so blocks masked elsewhere show up once they come into view. The scan
 * radius is set once per run from the lookupKey setting and Compat.getStrings. Each player then
 * gets a full cube of positions checked against replacedMaterials and Compat.visibility.
 */
package ixveza;

import java.util.Iterator;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

class NearbyBlockRevealer implements Runnable {
	final ChunkUpdater plugin;
	private static final String lookupKey;
	static {
		// XOR-decode each character with a rotating mask
		char[] chars = "".toCharArray();
		int index = 0;
		if (chars.length > 0) do {
			int mask;
			switch (index % 7) {
			case 0:
				mask = 81;
				break;
			case 1:
				mask = 108;
				break;
			case 2:
				mask = 72;
				break;
			case 3:
				mask = 74;
				break;
			case 4:
				mask = 34;
				break;
			case 5:
				mask = 44;
				break;
			default:
				mask = 23;
				break;
			}
			chars[index] = (char) (chars[index] ^ (40 ^ mask));
			index++;
		} while (index < chars.length);
		// lookupKey stays null when there are no characters to decode.
		lookupKey = chars.length > 0 ? new String(chars).intern() : null;
	}

	NearbyBlockRevealer(ChunkUpdater plugin) {
		this.plugin = plugin;
	}

	@Override
	public void run() {
		String[] strings = Compat.getStrings();
		int radius;
		try {
			radius = plugin.settings.getBoolean(lookupKey, false) ? 1 : 0;
			if (strings == null) {
				if (radius == 0)
					return;
				// With radius 5, each player's cube is 11 × 11 × 11 = 1331 block checks; when
				// Compat strings are present, radius is 1 (27 blocks) or 0 (only the player's own
				// block).
				radius = 5;
			}
		} catch (RuntimeException re) {
			throw re;
		}
		Iterator<Player> iterator = plugin.core.players.iterator();
		for (;;) {
			if (!iterator.hasNext())
				return;
			Player player = iterator.next();
			Location center = player.getLocation();
			for (int x = -radius; x <= radius; x++) {
				for (int y = -radius; y <= radius; y++) {
					for (int z = -radius; z <= radius; z++) {
						// clone keeps center unchanged, since Location.add modifies in place and
						// the same center is reused for every offset.
						Block block = center.clone().add(x, y, z).getBlock();
						boolean contains = ChunkUpdater.replacedMaterials.contains(block.getType());
						if (!(contains))
							continue;
						// The target is offset by half a block so the check aims at the block's
						// center rather than its corner.
						boolean isVisible = Compat.visibility.isVisible(player,
								player.getEyeLocation(), block.getLocation().add(.5d, .5d, .5d));
						if (isVisible)
							player.sendBlockChange(block.getLocation(), block.getBlockData());
					}
				}
			}

		}

	}
}
