/*
 * Shows a player a client-side preview of a stored design, then hands control to a SpectatorTask.
 * It looks the design up by name through the manager and rejects it when its owner field differs
 * from the manager's identifier. For each block entry that parses, it sends a fake block change.
 * Message text lives in STRINGS, which unpack and decrypt fill once when the class loads.
 */
package ixveza;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

class DesignPreviewTask implements Runnable
{
	final DesignManager manager;
	private final Player player;
	private final String name;
	private static final String[] STRINGS;

	static
	{
		String[] strings = new String[3];
		unpack("", '7', 83, strings, 0);
		STRINGS = strings;
	}

	DesignPreviewTask(DesignManager manager, Player user, String designName)
	{
		this.manager = manager;
		player = user;
		name = designName;
	}

	@Override
	public void run()
	{
		PlayerData data = PlayerData.getData(player);

		String design = manager.findDesign(name);
		if(design == null)
		{
			player.sendMessage(STRINGS[1]);
			return;
		}
		// Split 0 gives the header, where info[1] is checked as the owner and info[3] is passed on
		// as alt; split 1 gives the block entries.
		String[] info = manager.splitDesign(design, 0);
		String owner = info[1];
		if(!owner.equals(manager.identifier))
		{
			player.sendMessage(STRINGS[0] + owner + STRINGS[2] + manager.identifier);
			return;
		}
		String alt = info[3];
		String[] entries = manager.splitDesign(design, 1);
		final List<Location> locs = new ArrayList<Location>();
		for(String s : entries)
		{
			DesignBlock block = manager.parseBlock(player.getWorld(), s);
			if(block == null)
			{
				// Entries that fail to parse are skipped, so they are neither shown nor added to
				// locs.
				continue;
			}
			Location loc = block.location;
			Material mat = block.material;
			// Falls back to the legacy API where BlockData is missing
			try
			{
				player.sendBlockChange(loc, mat.createBlockData());
			}
			catch(NoSuchMethodError e)
			{
				player.sendBlockChange(loc, mat, (byte) 0);
			}
			// A copy is stored so that later changes to the block's Location object do not shift
			// the positions handed to SpectatorTask.
			locs.add(loc.clone());
		}

		// The scheduler waits 10 ticks, then runs the task every tick.
		new SpectatorTask(this, player, info, alt, locs, data).runTaskTimer(PluginMain.plugin, 10L,
				1L);
	}

	static DesignManager getManager(DesignPreviewTask task)
	{
		return task.manager;
	}

	// Splits length-prefixed entries out of the packed text and decrypts each one
	private static int unpack(String packed, int length, int key, String[] out, int index)
	{
		int pos = 0;
		// Empty packed text fills nothing and returns the starting index unchanged.
		if(packed.length() == 0) return index;
		while(true)
		{
			out[index++] = decrypt(packed.substring(pos, pos + length), key);
			pos += length;
			if(pos >= packed.length())
			{
				return index;
			}
			// Only the first length is passed in; each later entry's length is the single
			// character just before it.
			length = packed.charAt(pos);
			pos++;
		}
	}

	private static String decrypt(String text, int key)
	{
		char[] chars = text.toCharArray();
		int i = 0;
		// Expects non-empty text, since the do-while reads chars[0] before any length check.
		do
		{
			int mask;
			switch(i % 7)
			{
				case 0:
					mask = 94;
					break;
				case 1:
					mask = 112;
					break;
				case 2:
					mask = 117;
					break;
				case 3:
					mask = 13;
					break;
				case 4:
					mask = 119;
					break;
				case 5:
					mask = 117;
					break;
				default:
					mask = 92;
					break;
			}
			// Each char is XORed with key combined with a mask picked by its position modulo 7, so
			// index 9 uses the case 2 mask; XOR undoes itself, so this routine both encodes and
			// decodes.
			chars[i] = (char) (chars[i] ^ (key ^ mask));
			i++;
		}
		while(i < chars.length);
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}
}
