/*
 * Stores each player's design as one serialized String, in a file under folder named after the
 * player, and turns its entries to and from text. findDesign reads the text back. splitDesign cuts
 * it into the header-and-points part and the blocks part, then into FIELD-led entries. getMarker
 * and parseBlock turn single entries back into locations in a given world, and every spawned
 * walker is collected in entities.
 */
package ixveza;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

/**
 * Keeps the players' designs: the points they marked and the blocks around them, one design file per player
 * (written by DesignSaveTask), shown again as fake blocks (DesignPreviewTask) and played back by an entity
 * walking the points (SpectatorTask).
 *
 * A design is one text: its header and its points, then the separator, then its blocks. Every point and block
 * entry starts with FIELD, so the entries stay apart whatever the writer puts between them.
 */
public class DesignManager
{
	static final String FIELD = ";";
	private static final String PART = ",";

	// written first into every design, and asked of a design before it is shown
	public String identifier;
	// between the points and the blocks
	public String separator = "|";
	// the entities spawned to walk the designs
	public ArrayList<LivingEntity> entities = new ArrayList<LivingEntity>();
	private final File folder;

	public DesignManager(File folder, String identifier)
	{
		this.folder = folder;
		this.identifier = identifier;
	}

	public File getDesignFile(String playerName)
	{
		return new File(this.folder, playerName);
	}

	// The stored design of that name, or null if there is none.
	public String findDesign(String name)
	{
		File file = this.getDesignFile(name);
		if(!file.exists())
		{
			return null;
		}
		// The file holds a single serialized String, and try-with-resources closes the stream on
		// every path.
		try(ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(file)))
		{
			return (String) objectInputStream.readObject();
		}
		catch(IOException | ClassNotFoundException ex)
		{
			// A read error prints its trace and counts the same as having no design.
			ex.printStackTrace();
			return null;
		}
	}

	// Part 0 is the header and the points, part 1 the blocks; each split into its fields.
	public String[] splitDesign(String design, int part)
	{
		// A limit of -1 keeps trailing empty strings, so a design ending in the separator still
		// has an empty part 1. Pattern.quote makes a separator such as "|" match literally instead
		// of as regex alternation.
		String[] parts = design.split(Pattern.quote(this.separator), -1);
		// A design without the separator has only part 0, so asking for part 1 yields no fields
		// rather than an exception.
		if(part >= parts.length)
		{
			return new String[0];
		}
		// Because every entry starts with FIELD, the first field is whatever comes before the
		// first entry. For example, ";1,2,3,STONE;4,5,6,DIRT" splits into "", "1,2,3,STONE" and
		// "4,5,6,DIRT".
		return parts[part].split(Pattern.quote(FIELD), -1);
	}

	public static String encodePoint(DesignLocation point)
	{
		Location l = point.location;
		// Seven PART-separated values follow FIELD: x, y, z, yaw, pitch, then the two flags as
		// "true" or "false". getMarker reads them back by position in this same order.
		return FIELD + l.getX() + PART + l.getY() + PART + l.getZ() + PART + l.getYaw() + PART + l.getPitch() + PART
				+ point.useCondition + PART + point.invert;
	}

	// Decodes a point written by encodePoint, in the given world.
	public DesignLocation getMarker(World world, String entry)
	{
		// No length or number check is made here, so a short or malformed entry throws to the
		// caller instead of returning null.
		String[] p = strip(entry).split(PART);
		Location loc = new Location(world, Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]),
				Float.parseFloat(p[3]), Float.parseFloat(p[4]));
		return new DesignLocation(this, loc, Boolean.parseBoolean(p[5]), Boolean.parseBoolean(p[6]));
	}

	public static String encodeBlock(Block block)
	{
		// Coordinates are block integers and the material is stored by its enum name, which
		// parseBlock looks up again with Material.getMaterial.
		return FIELD + block.getX() + PART + block.getY() + PART + block.getZ() + PART + block.getType().name();
	}

	// Decodes a block written by encodeBlock, in the given world; null if the entry is not one.
	public DesignBlock parseBlock(World world, String entry)
	{
		String[] p = strip(entry).split(PART);
		// Fewer than four fields, such as the leading empty field that splitDesign yields, is not
		// a block.
		if(p.length < 4)
		{
			return null;
		}
		// An unknown material name gives null rather than a block of some other type.
		Material material = Material.getMaterial(p[3]);
		if(material == null)
		{
			return null;
		}
		try
		{
			return new DesignBlock(this, new Location(world, Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])),
					material);
		}
		catch(NumberFormatException ex)
		{
			return null;
		}
	}

	// An entry as encodePoint or encodeBlock wrote it, or as splitDesign left it (without its FIELD).
	private static String strip(String entry)
	{
		// Only one leading FIELD is removed, so the encoded form and a field left by splitDesign
		// decode alike.
		return entry.startsWith(FIELD) ? entry.substring(FIELD.length()) : entry;
	}

	// The entity that walks a design: kind 1 is spawned where the walk starts and where it ends, kind 2 replaces
	// one that died on the way. The callers tell no other difference between them.
	public LivingEntity spawnEntity(int kind, Location location)
	{
		// Every walker is a villager whatever the kind, and each call adds one more to entities.
		LivingEntity entity = (LivingEntity) location.getWorld().spawnEntity(location, EntityType.VILLAGER);
		this.entities.add(entity);
		return entity;
	}
}
