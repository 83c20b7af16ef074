/*
 * Runs one fall check for a player's move. Many conditions can mark the move as skipped, and a
 * skipped move only stores the player's current Y in data.motionX as the new baseline height.
 * Otherwise, if the player has dropped below that baseline by more than the reported fall
 * distance, the check sets the player back to the ground or cancels the event, may apply damage,
 * and counts the fall in logger.lastFall for violation logging. Setting keys and messages come
 * from the strings table built in the static block.
 */
package ixveza;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

class MoveCheckTask implements Runnable
{
	final FallDamageListener plugin;
	private final Player player;
	private final PlayerData data;
	private final PlayerMoveEvent event;

	MoveCheckTask(FallDamageListener plugin, Player player,
			PlayerData data, PlayerMoveEvent event)
	{
		this.plugin = plugin;
		this.player = player;
		this.data = data;
		this.event = event;
	}

	public void run()
	{
		boolean skip = false;

		// The tracked-region check applies only while this setting is on, defaulting to true.
		boolean flag = plugin.settings.getBoolean(
				strings[5], true);

		if (flag && PluginMain.tracker.entries.containsKey(player.getName()))
		{
			Region region = PluginMain.tracker.entries.get(player.getName());
			// For example, a distance of 8 with range 10 gives -2, so the player is inside and the
			// move is skipped.
			double beyond = PluginMain.tracker.distance(player.getLocation(), region.center) - region.getRange();

			// still within the tracked range
			if (beyond < 0)
				skip = true;
		}

		if (player.isFlying())
		{
			plugin.logger.groundPositions.put(player.getName(), player.getLocation().add(
					0, -1, 0));
			skip = true;
		}

		// A block break within two intervals of now exempts the move.
		if (data.lastBreakTime + plugin.intervalNanos * 2 > System.nanoTime())
			skip = true;

		if (plugin.logger.exemptUntil.containsKey(player.getName()))
			if (plugin.logger.getTime() <= plugin.logger.exemptUntil.get(
					player.getName()))
				skip = true;

		if (plugin.logger.shouldIgnore(player))
			skip = true;

		if (player.getLocation().getBlock().getType().isSolid())
			skip = true;

		if (player.getLocation().getY() < 0)
			skip = true;

		if (plugin.logger.isExempt(player))
			skip = true;

		if (PluginMain.isPlayerExempt(player))
			skip = true;

		if (data.lastDeath != null
				&& data.lastDeath.equals(player.getLocation().add(0, -1, 0)))
			skip = true;

		// skipped moves only remember the current height
		if (skip)
		{
			data.motionX = player.getLocation().getY();
			return;
		}

		// dropped further than the reported fall distance
		if (data.motionX - player.getLocation().getY() > player
				.getFallDistance() + 0.1
				&& !plugin.logger.isProtected(player))
		{
			if (plugin.settings.getBoolean(strings[6]))
			{
				Location ground = plugin.logger.getGroundLocation(
						player.getLocation()).add(0, 1, 0);
				// Damage is the height from the baseline to one above ground; for example,
				// baseline 70 and ground 63 give 70 - 64 = 6.
				double fall = Math.abs(
						data.motionX - ground.getY());
				plugin.logger.setBack(player, ground, strings[3], true);

				if (plugin.settings.getBoolean(strings[1]))
				{
					if (!plugin.logger.isProtected(player))
					{
						player.damage(fall);
					}
				}
			} else
			{
				event.setCancelled(true);

				if (plugin.settings.getBoolean(strings[0]))
				{
					if (!plugin.logger.isProtected(player))
					{
						player.damage(1);
					}
				}
			}

			// count repeated falls per player
			if (plugin.logger.lastFall.containsKey(
					player.getName()))
			{
				double lastFail = plugin.logger.lastFall
						.get(player.getName());

				lastFail++;
				plugin.logger.lastFall.put(player.getName(),
						lastFail);

				if (!plugin.logger.logViolation(player, strings[7],
						strings[4],
						strings[8],
						lastFail, plugin
								.settings
								.getDouble(strings[2],
										true)))
					return;

				plugin.logger.lastFall.put(player.getName(), (double) 0);
			} else
				plugin.logger.lastFall.put(
						player.getName(), (double) 1);
			// A flagged move leaves motionX and lastDeath unchanged.
			return;
		}

		data.lastDeath = player.getLocation().add(0, -1, 0);
	}

	private static final String[] strings;

	static
	{
		// Splits the packed text into chunks. The character after each chunk gives the next
		// chunk's length. Each character is XORed with the mask and a key that cycles every seven
		// positions. The second packed source uses its own mask and its own first chunk length.
		String[] decoded = new String[9];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u0013';
		int pos = -1;
		boolean secondPart = false;

		for (; packedLength > 0;)
		{
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength)
					.toCharArray();
			int mask = secondPart ? 110 : 92;
			int k = 0;

			// the first character is always decoded
			do
			{
				int key;
				switch (k % 7)
				{
				case 0:
					key = 75;
					break;
				case 1:
					key = 117;
					break;
				case 2:
					key = 27;
					break;
				case 3:
					key = 44;
					break;
				case 4:
					key = 40;
					break;
				case 5:
					key = 52;
					break;
				default:
					key = 19;
					break;
				}
				chars[k] = (char) (chars[k] ^ (mask ^ key));
				k++;
			} while (k < chars.length);

			decoded[count++] = new String(chars).intern();

			pos += chunkLength;
			if (pos < packedLength)
			{
				chunkLength = packed.charAt(pos);
				continue;
			}

			if (secondPart)
				break;

			packed = "";
			packedLength = packed.length();
			chunkLength = '\u0014';
			pos = -1;
			secondPart = true;
		}

		strings = decoded;
	}
}
