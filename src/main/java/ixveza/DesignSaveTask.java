/*
 * Saves a player's design to a file. It builds one string from the manager identifier, fixed text
 * pieces, the design name, the player's origin, the encoded points, a separator and the encoded
 * blocks. ObjectOutputStream then writes that string to the manager's per-player design file.
 * Blocks that do not occlude are dropped unless their lowercased material name contains
 * STRINGS[4]. The text pieces come from STRINGS, which two unpack calls fill at class load into
 * one shared array.
 */
package ixveza;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Objects;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

class DesignSaveTask implements Runnable
{
	final DesignManager manager;
	private final String name;
	private final PlayerData data;
	private final Player player;
	private final Set blocks;
	private static final String[] STRINGS;

	static
	{
		String[] strings = new String[5];
		// The second call starts at the count the first one returns, so both sets of entries land
		// in one array without overlapping.
		int count = unpack("", ':', 93, strings, 0);
		unpack("", 'M', 6, strings, count);
		STRINGS = strings;
	}

	DesignSaveTask(DesignManager manager, String name, PlayerData data, Set blocks, Player player)
	{
		this.manager = manager;
		this.name = name;
		this.data = data;
		this.blocks = blocks;
		this.player = player;
	}

	@Override
	public void run()
	{
		// Objects.toString turns a null entry into an empty path instead of throwing.
		File dir = new File(Objects.toString(STRINGS[1], ""));
		if(!dir.exists())
		{
			dir.mkdirs();
		}

		// The order of the pieces appended here sets the layout that splitDesign later takes
		// apart; the preview task reads one field as the owner and another as alt.
		StringBuilder design = new StringBuilder("").append(manager.identifier).append(STRINGS[2]).append(STRINGS[0])
				.append(STRINGS[3]).append(name).append("")
				.append(this.data.origin.toString()).append("");

		for(Object point : this.data.points)
		{
			design.append(DesignManager.encodePoint((DesignLocation) point) + "");
		}
		// manager.separator marks where the header and point list end and the block entries begin.
		design.append(manager.separator);

		for(Object entry : blocks)
		{
			Block block = (Block) entry;
			boolean add = true;
			// An occluding block is always kept; a non-occluding one is kept only when STRINGS[4]
			// is set and its lowercased type name contains that text.
			if(block.getType().isOccluding() == false)
			{
				add = false;
				if(STRINGS[4] != null && block.getType().toString().toLowerCase().contains(STRINGS[4]))
				{
					add = true;
				}
			}
			if(add)
			{
				design.append((DesignManager.encodeBlock(block) + "") + "");
			}
		}

		// Try-with-resources closes the stream even if writeObject fails; the whole design is
		// written as one serialized String, so reading it back needs ObjectInputStream.
		try(ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(manager.getDesignFile(player.getName()))))
		{
			objectOutputStream.writeObject(design.toString());
		}
		catch(IOException ex)
		{
			// Write errors are only printed; the player gets no message and run ends normally.
			ex.printStackTrace();
		}
	}

	// Splits length-prefixed entries out of the packed text and decrypts each one
	private static int unpack(String packed, int length, int key, String[] out, int index)
	{
		int pos = 0;
		if(packed.length() == 0) return index;
		while(true)
		{
			out[index++] = decrypt(packed.substring(pos, pos + length), key);
			pos += length;
			if(pos >= packed.length())
			{
				return index;
			}
			// The layout matches the one in DesignPreviewTask: each later entry is preceded by one
			// length character.
			length = packed.charAt(pos);
			pos++;
		}
	}

	private static String decrypt(String text, int key)
	{
		char[] chars = text.toCharArray();
		int i = 0;
		do
		{
			int mask;
			switch(i % 7)
			{
				case 0:
					mask = 90;
					break;
				case 1:
					mask = 47;
					break;
				case 2:
					mask = 96;
					break;
				case 3:
					mask = 25;
					break;
				case 4:
					mask = 27;
					break;
				case 5:
					mask = 35;
					break;
				default:
					mask = 52;
					break;
			}
			// The XOR scheme is the same, with its own seven masks, so text packed for another
			// class does not decode correctly here.
			chars[i] = (char) (chars[i] ^ (key ^ mask));
			i++;
		}
		while(i < chars.length);
		return new String(chars).intern();
	}
}
