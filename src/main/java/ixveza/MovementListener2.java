/*
 * Checks each incoming movement packet against a stored per-player position and flags players who
 * move too far in one step. The x, y and z read from the packet are compared with the first
 * position recorded for that name in the owner's shared maps. Config values read through the keys
 * in strings pick the distance limit, whether to cancel, and how many overshoots may pass. Flagged
 * names go into owner.flaggedPlayers, and a task is scheduled 20 ticks later.
 */
package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

class MovementListener2 extends PacketAdapter {

	final PluginMain owner;

	MovementListener2(PluginMain owner, Plugin plugin,
			ListenerPriority listenerPriority, PacketType[] types) {
		super(plugin, listenerPriority, types);
		this.owner = owner;
	}

	@Override
	public void onPacketReceiving(PacketEvent e) {

		try{
			Player p = e.getPlayer();
			if (p == null)
				return;

			if (PluginMain.isPlayerExempt(p) || p.isFlying()) {
				return;
			}

			PacketContainer packet = e.getPacket();

			final Vector vec = new Vector(packet.getDoubles().read(0),
					packet.getDoubles().read(1), packet.getDoubles().read(2));

			// A name is only seeded when absent, so later distances are measured from this first
			// stored point.
			if (!owner.lastPositions.containsKey(p.getName())) {
				owner.lastPositions.put(p.getName(), vec);
			}

			PlayerData data = PlayerData.getData(p);

			if (p.isDead())
				return;

			// Without this setting, a fixed 20-block limit applies, and one overshoot flags the
			// player at once.
			if (!PluginMain.configManager.hasValue(strings[1])) {
				if (vec.distance((Vector) owner.lastPositions.get(p.getName())) > 20.0) {
					e.setCancelled(true);
					owner.flaggedPlayers.add(p.getName());
					Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(PluginMain.plugin, new ClearPendingTask(owner, p), 20L);
				}
				return;
			}

			double modifier = PluginMain.configManager.getDouble(strings[4]);

			// Riptide boosts widen the limit, for example a configured 4 becomes 4 * 2 + 2 = 10.
			if (data.riptideBoosts > 0) {
				modifier = modifier * 2 + 2;
			}

			if (vec.distance((Vector) owner.lastPositions.get(p.getName())) > modifier) {

				boolean cancel = PluginMain.configManager.getBoolean(strings[3]);

				if (cancel)
					e.setCancelled(true);

				// The first overshoot only starts the counter at 1 and returns, so flagging needs
				// at least two overshoots.
				if (!owner.timers.containsKey(p.getName())) {
					owner.timers.put(p.getName(), 1.0);
					return;
				}

				double flags = owner.timers.get(p.getName()) + 1;
				owner.timers.put(p.getName(), flags);

				// With the default of 5, the fifth counted overshoot flags the player and removes
				// the counter so counting restarts.
				double value = PluginMain.configManager.hasValue(strings[0]) ? PluginMain.configManager
						.getInt(strings[2]) : 5;

				if (flags >= value) {
					owner.flaggedPlayers.add(p.getName());
					Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(PluginMain.plugin, new ClearPendingRetry(owner, p), 20L);
					owner.timers.remove(p.getName());
				}
			}
		} catch(Exception e2){
			e2.printStackTrace();
		}

	}

	private static final String[] strings;
	static {
		// Up to five strings come from chunks, each XORed per character with key ^ mask, where
		// mask cycles by position modulo 7.
		String[] buffer = new String[5];
		int bI = 0;
		// two packed sources, each a run of length-prefixed chunks
		String rawStrings = "";
		int rawLength = rawStrings.length();
		int offset = 18;
		int tempIndex = -1;
		int key = 75;
		boolean secondSource = false;

		while (rawLength > 0) {
			tempIndex++;
			char[] xstringchar = rawStrings
					.substring(tempIndex, tempIndex + offset).toCharArray();

			int pos = 0;
			do {
				int mask;
				switch (pos % 7) {
				case 0:
					mask = 84;
					break;
				case 1:
					mask = 45;
					break;
				case 2:
					mask = 43;
					break;
				case 3:
					mask = 123;
					break;
				case 4:
					mask = 16;
					break;
				case 5:
					mask = 45;
					break;
				default:
					mask = 50;
					break;
				}
				xstringchar[pos] = (char) (xstringchar[pos] ^ (key ^ mask));
				pos++;
			} while (pos < xstringchar.length);

			buffer[bI++] = new String(xstringchar).intern();

			// After each chunk, the next character gives the next chunk's length, and the
			// tempIndex++ at the loop top skips it.
			if ((tempIndex += offset) < rawLength) {
				offset = rawStrings.charAt(tempIndex);
				continue;
			}

			if (secondSource)
				break;

			// The second source restarts with its own first chunk length and key.
			secondSource = true;
			rawStrings = "";
			rawLength = rawStrings.length();
			offset = 22;
			tempIndex = -1;
			key = 110;
		}
		strings = buffer;
	}

}
