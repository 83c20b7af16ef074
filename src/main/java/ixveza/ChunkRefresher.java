/*
 * For every player in the core's playerData map, picks a filler material from the player's world
 * environment and pushes that player's cached chunk snapshots through the plugin's sendChunk. Each
 * snapshot is sent once at once and once more after a random delay. The per-player attackQueue
 * records which snapshots are already in flight, so a snapshot is sent only when it first appears.
 * Snapshots that drop out of the cache, or fall past the per-run limit, are purged from the queue
 * at the end of each pass. Config keys come from lookupStrings, which is filled once by the static
 * initializer.
 */
package ixveza;

import com.comphenix.protocol.injector.server.TemporaryPlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.World.Environment;
import org.bukkit.entity.Player;

class ChunkRefresher implements Runnable {
	final ChunkUpdater plugin;
	private static final String[] lookupStrings;
	static {
		// Length-prefixed segments of two packed blocks, each XOR-decoded with a rotating mask
		String[] strings = new String[12];
		int i = 0;
		String packed = "";
		int packedLength = "".length();
		char segmentLength = '0';
		int position = -1;
		int key = 81;
		boolean secondBlock = false;
		// Each pass decodes the segment of segmentLength chars at position and reads the char
		// after it as the next segment's length; when the first block runs out it restarts on the
		// second block with key 84, and after the second block it publishes the array.
		while (true) {
			position++;
			if (packedLength > 0) {
			char[] ca = packed.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 29;
					break;
				case 1:
					mask = 6;
					break;
				case 2:
					mask = 80;
					break;
				case 3:
					mask = 51;
					break;
				case 4:
					mask = 83;
					break;
				case 5:
					mask = 68;
					break;
				default:
					mask = 60;
					break;
				}
				// The char is XORed with key combined with a mask that cycles every seven
				// positions, so the same char decodes differently at different offsets.
				ca[index] = (char) (ca[index] ^ (key ^ mask));
				index++;
			} while (index < ca.length);
			strings[i++] = new String(ca).intern();
			}
			if ((position += segmentLength) < packedLength) {
				segmentLength = packed.charAt(position);
				continue;
			}
			if (secondBlock) {
				lookupStrings = strings;
				break;
			}
			packed = "";
			packedLength = "".length();
			segmentLength = ',';
			position = -1;
			key = 84;
			secondBlock = true;
		}
	}

	ChunkRefresher(ChunkUpdater plugin) {
		this.plugin = plugin;
	}

	@Override
	public void run() {
		String[] strings = Compat.getStrings();
		int radius;
		try {
			// Radius doubles as an on/off flag: when Compat.getStrings is null, the task returns
			// unless the boolean setting is true, and then it uses a limit of 2.
			radius = plugin.settings.getBoolean(lookupStrings[6], false) ? 1 : 0;
			if (strings == null) {
				if (radius == 0)
					return;
				radius = 2;
			}
		} catch (Exception e) {
			throw e;
		}
		try {
			// When Compat strings exist, the limit is 1 or 0 depending only on whether the key is
			// present; otherwise a present key replaces the limit with the configured int.
			boolean hasRadius = plugin.settings.hasValue(lookupStrings[2]);
			if (strings != null)
				radius = hasRadius ? 1 : 0;
			else if (hasRadius)
				radius = plugin.settings.getInt(lookupStrings[8]);
		} catch (Exception e) {
			throw e;
		}
		Material relevantMaterial = Material.STONE;
		Material normalBlock = Material.STONE;
		Material netherBlock = BlockType.NETHERRACK.toMaterial();
		Material endBlock = BlockType.END_STONE.toMaterial();
		try {
			// getMaterial gives null for an unknown name, so requireNonNullElse keeps STONE; only
			// an exception while reading the setting reaches the message below.
			normalBlock = Objects.requireNonNullElse(Material.getMaterial(plugin.settings.getString(lookupStrings[3], lookupStrings[7])), normalBlock);
		} catch (Exception e1) {
			System.out.println(normalBlock + lookupStrings[5]);
			System.out.println(lookupStrings[10]);
		}
		try {
			String worldBlock = plugin.settings.getString(lookupStrings[4], "");
			try {
				// An empty name or a one-char name leaves the netherrack default in place.
				if (worldBlock.length() > 1)
					netherBlock = Material.getMaterial(worldBlock);
			} catch (Exception e) {
				throw e;
			}
		} catch (Exception e2) {
			System.out.println(netherBlock + lookupStrings[11]);
			System.out.println(lookupStrings[1]);
		}
		try {
			String worldBlock = plugin.settings.getString(lookupStrings[9], "");
			try {
				if (worldBlock.length() > 1)
					endBlock = Material.getMaterial(worldBlock);
			} catch (Exception e) {
				throw e;
			}
		} catch (Exception e2) {
			System.out.println(endBlock + lookupStrings[11]);
			System.out.println(lookupStrings[0]);
		}
		Iterator<PlayerData> iterator = plugin.core.playerData.values().iterator();
		for (;;) {
			if (!iterator.hasNext())
				return;
			PlayerData data = iterator.next();
			Player player = data.player;
			if (player instanceof TemporaryPlayer) {
				continue;
			}
			ArrayList<ChunkSnapshot> sentSnapshots = new ArrayList<>();
			World world;
			try {
				world = player.getWorld();
			} catch (UnsupportedOperationException e) {
				// Skip players whose world cannot be read
				continue;
			}
			Environment environment = world.getEnvironment();
			// Reset for each player so that environments other than the three listed fall back to
			// STONE rather than keeping the previous player's choice.
			relevantMaterial = Material.STONE;
			if (environment.equals(Environment.NORMAL))
				relevantMaterial = normalBlock;
			else if (environment.equals(Environment.NETHER))
				relevantMaterial = netherBlock;
			else if (environment.equals(Environment.THE_END))
				relevantMaterial = endBlock;
			int count = 0;
			Iterator<ChunkSnapshot> chunkIterator = data.entityCache.values().iterator();
			while (chunkIterator.hasNext()) {
				ChunkSnapshot snapshot = chunkIterator.next();
				boolean existsWithinAttackQueue = false;
				try {
					if (snapshot == null)
						continue;
					// count grows only for newly queued snapshots, so with radius 2 the counts 0,
					// 1 and 2 pass and three new snapshots go out. Later ones are skipped without
					// entering sentSnapshots, and radius 0 means no limit.
					if (radius > 0 && count > radius)
						continue;
					sentSnapshots.add(snapshot);
					existsWithinAttackQueue = data.attackQueue.contains(snapshot);
				} catch (Exception e) {
					throw e;
				}
				try {
					if (!existsWithinAttackQueue)
						data.attackQueue.add(snapshot);
					else
						continue;
				} catch (Exception e) {
					throw e;
				}
				count++;
				// This immediate send is repeated by DelayedChunkSender after 50 to 449 server
				// ticks, computed as 50 + random*400 and truncated to a long.
				plugin.sendChunk(player, snapshot, relevantMaterial, world);
				// Send the chunk again after a random delay
				Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(PluginMain.plugin, new DelayedChunkSender(this,player,snapshot,relevantMaterial,world), (long) (50 + (Math.random() * 400)));
			}
			// Removals are collected first and applied in the loop below, so attackQueue is not
			// changed while it is being iterated.
			ArrayList<ChunkSnapshot> discontinuedSnapshots = new ArrayList<>();
			Iterator<ChunkSnapshot> attackQueue = data.attackQueue.iterator();
			while (attackQueue.hasNext()) {
				ChunkSnapshot queued = attackQueue.next();
				if (!sentSnapshots.contains(queued))
					discontinuedSnapshots.add(queued);
			}
			for (attackQueue = discontinuedSnapshots.iterator(); attackQueue.hasNext(); data.attackQueue.remove(attackQueue.next()))
				;
		}
	}

}
