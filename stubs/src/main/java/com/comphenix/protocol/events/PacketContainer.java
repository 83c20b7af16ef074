// Stand-in for the ProtocolLib 4.x API (not the real library): only the members this plug-in calls.
package com.comphenix.protocol.events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.comphenix.protocol.wrappers.ChunkCoordIntPair;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.MovingObjectPositionBlock;
import com.comphenix.protocol.wrappers.MultiBlockChangeInfo;
import com.comphenix.protocol.wrappers.WrappedBlockData;
import com.comphenix.protocol.wrappers.WrappedEnumEntityUseAction;

import org.bukkit.World;
import org.bukkit.entity.Entity;

// A packet: its type and its fields, in the order of the type's field list (LAYOUTS below). Each getX() gives the
// fields of one kind, indexed from 0 among themselves. A fresh packet holds 0/false in number fields and null elsewhere.
public class PacketContainer {
	// The kinds of field a packet can hold; fresh is a new packet's value, instance what writeDefaults() puts in.
	private enum Kind {
		INT(0, null), LONG(0L, null), SHORT((short) 0, null), FLOAT(0F, null), DOUBLE(0D, null), BOOLEAN(false, null),
		INT_ARRAY(null, new int[0]), SHORT_ARRAY(null, new short[0]), BLOCK_POSITION(null, new BlockPosition(0, 0, 0)),
		SECTION_POSITION(null, new BlockPosition(0, 0, 0)), CHUNK_COORD(null, new ChunkCoordIntPair(0, 0)),
		BLOCK_DATA(null, null), BLOCK_DATA_ARRAY(null, new WrappedBlockData[0]),
		MULTI_BLOCK_INFO_ARRAY(null, new MultiBlockChangeInfo[0]), MOVING_BLOCK_POSITION(null, null),
		ENTITY_USE_ACTION(null, null), PLAYER_DIG_TYPE(null, null), DIRECTION(null, null);

		final Object fresh;
		final Object instance;

		Kind(Object fresh, Object instance) {
			this.fresh = fresh;
			this.instance = instance;
		}
	}

	// The fields of each packet type (as in Minecraft 1.16; fields of kinds this stand-in does not carry are left out).
	// MULTI_BLOCK_CHANGE carries both the 1.16.2+ fields (section, short[] positions, block data[]) and the older ones
	// (chunk, MultiBlockChangeInfo[]), so that either way of filling it works.
	private static final Map<PacketType, Kind[]> LAYOUTS = new HashMap<>();

	static {
		Kind I = Kind.INT, D = Kind.DOUBLE, F = Kind.FLOAT, B = Kind.BOOLEAN, S = Kind.SHORT, L = Kind.LONG;
		// server packets
		layout(PacketType.Play.Server.KEEP_ALIVE, L);
		layout(PacketType.Play.Server.TRANSACTION, I, S, B);
		layout(PacketType.Play.Server.SPAWN_ENTITY, I, D, D, D, I, I, I, I, I, I);
		layout(PacketType.Play.Server.SPAWN_ENTITY_LIVING, I, I, D, D, D, I, I, I);
		layout(PacketType.Play.Server.NAMED_ENTITY_SPAWN, I, D, D, D);
		layout(PacketType.Play.Server.ENTITY_DESTROY, Kind.INT_ARRAY);
		layout(PacketType.Play.Server.REL_ENTITY_MOVE, I, S, S, S, B, B, B);
		layout(PacketType.Play.Server.REL_ENTITY_MOVE_LOOK, I, S, S, S, B, B, B);
		layout(PacketType.Play.Server.ENTITY_LOOK, I, S, S, S, B, B, B);
		layout(PacketType.Play.Server.ENTITY_TELEPORT, I, D, D, D, B);
		layout(PacketType.Play.Server.ENTITY_VELOCITY, I, I, I, I);
		layout(PacketType.Play.Server.POSITION, D, D, D, F, F, I);
		layout(PacketType.Play.Server.BLOCK_CHANGE, Kind.BLOCK_POSITION, Kind.BLOCK_DATA);
		layout(PacketType.Play.Server.MULTI_BLOCK_CHANGE, Kind.SECTION_POSITION, Kind.SHORT_ARRAY, Kind.BLOCK_DATA_ARRAY, B,
				Kind.CHUNK_COORD, Kind.MULTI_BLOCK_INFO_ARRAY);
		layout(PacketType.Play.Server.MAP_CHUNK, I, I);
		// client packets
		layout(PacketType.Play.Client.TELEPORT_ACCEPT, I);
		layout(PacketType.Play.Client.TRANSACTION, I, S, B);
		layout(PacketType.Play.Client.USE_ENTITY, I, Kind.ENTITY_USE_ACTION, B);
		layout(PacketType.Play.Client.KEEP_ALIVE, L);
		layout(PacketType.Play.Client.POSITION, D, D, D, F, F, B, B, B);
		layout(PacketType.Play.Client.POSITION_LOOK, D, D, D, F, F, B, B, B);
		layout(PacketType.Play.Client.LOOK, D, D, D, F, F, B, B, B);
		layout(PacketType.Play.Client.FLYING, D, D, D, F, F, B, B, B);
		layout(PacketType.Play.Client.ABILITIES, B);
		layout(PacketType.Play.Client.BLOCK_DIG, Kind.BLOCK_POSITION, Kind.DIRECTION, Kind.PLAYER_DIG_TYPE);
		layout(PacketType.Play.Client.SET_CREATIVE_SLOT, I);
		layout(PacketType.Play.Client.ARM_ANIMATION);
		layout(PacketType.Play.Client.USE_ITEM, Kind.MOVING_BLOCK_POSITION, L);
		layout(PacketType.Play.Client.BLOCK_PLACE, L);
		layout(PacketType.Play.Client.CLIENT_COMMAND, I);
	}

	private static void layout(PacketType type, Kind... kinds) {
		LAYOUTS.put(type, kinds);
	}

	private final PacketType type;
	private final Kind[] kinds;
	private final Object[] values;

	public PacketContainer(PacketType type) {
		this.type = type;
		Kind[] layout = LAYOUTS.get(type);
		// A type with no entry in LAYOUTS gets no fields at all, so every read or write on it
		// throws FieldAccessException, while ProtocolLib takes a packet's fields from the server's
		// own packet class.
		this.kinds = layout == null ? new Kind[0] : layout;
		this.values = new Object[this.kinds.length];
		for (int i = 0; i < this.kinds.length; i++) {
			this.values[i] = this.kinds[i].fresh;
		}
	}

	private PacketContainer(PacketContainer source) {
		this.type = source.type;
		this.kinds = source.kinds;
		this.values = source.values.clone();
	}

	public PacketType getType() {
		return this.type;
	}

	// A new packet of the same type holding the same field values.
	public PacketContainer shallowClone() {
		return new PacketContainer(this);
	}

	// Every field, in order.
	public StructureModifier<Object> getModifier() {
		return view(null, v -> v, v -> v);
	}

	public StructureModifier<Integer> getIntegers() {
		return plain(Kind.INT);
	}

	public StructureModifier<Long> getLongs() {
		return plain(Kind.LONG);
	}

	public StructureModifier<Short> getShorts() {
		return plain(Kind.SHORT);
	}

	public StructureModifier<Float> getFloat() {
		return plain(Kind.FLOAT);
	}

	public StructureModifier<Double> getDoubles() {
		return plain(Kind.DOUBLE);
	}

	public StructureModifier<Boolean> getBooleans() {
		return plain(Kind.BOOLEAN);
	}

	public StructureModifier<int[]> getIntegerArrays() {
		return plain(Kind.INT_ARRAY);
	}

	public StructureModifier<short[]> getShortArrays() {
		return plain(Kind.SHORT_ARRAY);
	}

	public StructureModifier<BlockPosition> getBlockPositionModifier() {
		return plain(Kind.BLOCK_POSITION);
	}

	// The chunk section (chunk x, section y, chunk z) of a 1.16.2+ MULTI_BLOCK_CHANGE.
	public StructureModifier<BlockPosition> getSectionPositions() {
		return plain(Kind.SECTION_POSITION);
	}

	public StructureModifier<ChunkCoordIntPair> getChunkCoordIntPairs() {
		return plain(Kind.CHUNK_COORD);
	}

	public StructureModifier<WrappedBlockData> getBlockData() {
		return plain(Kind.BLOCK_DATA);
	}

	public StructureModifier<WrappedBlockData[]> getBlockDataArrays() {
		return plain(Kind.BLOCK_DATA_ARRAY);
	}

	public StructureModifier<MultiBlockChangeInfo[]> getMultiBlockChangeInfoArrays() {
		return plain(Kind.MULTI_BLOCK_INFO_ARRAY);
	}

	public StructureModifier<MovingObjectPositionBlock> getMovingBlockPositions() {
		return plain(Kind.MOVING_BLOCK_POSITION);
	}

	public StructureModifier<EnumWrappers.EntityUseAction> getEntityUseActions() {
		return plain(Kind.ENTITY_USE_ACTION);
	}

	// The same action fields as getEntityUseActions(), seen as the newer wrapped action.
	public StructureModifier<WrappedEnumEntityUseAction> getEnumEntityUseActions() {
		return view(Kind.ENTITY_USE_ACTION,
				v -> v == null ? null : new WrappedEnumEntityUseAction((EnumWrappers.EntityUseAction) v),
				w -> w == null ? null : w.getAction());
	}

	public StructureModifier<EnumWrappers.PlayerDigType> getPlayerDigTypes() {
		return plain(Kind.PLAYER_DIG_TYPE);
	}

	public StructureModifier<EnumWrappers.Direction> getDirections() {
		return plain(Kind.DIRECTION);
	}

	// The integer fields read as entity ids: the entity with that id in the world of the event's player, or null.
	public StructureModifier<Entity> getEntityModifier(PacketEvent event) {
		World world = event.getPlayer().getWorld();
		// Each read looks the id up again through the manager's resolver, so with no resolver set
		// every entity read gives null.
		return view(Kind.INT, v -> ProtocolLibrary.getProtocolManager().getEntityFromID(world, (Integer) v),
				e -> e.getEntityId());
	}

	@SuppressWarnings("unchecked")
	private <T> StructureModifier<T> plain(Kind kind) {
		return view(kind, v -> (T) v, v -> v);
	}

	// A modifier over the fields of one kind (all fields for null).
	private <T> StructureModifier<T> view(Kind kind, Function<Object, T> reader, Function<T, Object> writer) {
		List<Integer> seen = new ArrayList<>();
		for (int i = 0; i < this.kinds.length; i++) {
			if (kind == null || this.kinds[i] == kind) {
				seen.add(i);
			}
		}
		int[] fields = new int[seen.size()];
		Object[] defaults = new Object[seen.size()];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = seen.get(i);
			defaults[i] = this.kinds[fields[i]].instance;
		}
		return new StructureModifier<T>(this.values, fields, defaults, reader, writer);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(this.type == null ? "null" : this.type.name()).append('{');
		for (int i = 0; i < this.values.length; i++) {
			if (i > 0) {
				text.append(", ");
			}
			Object value = this.values[i];
			if (value instanceof Object[]) {
				text.append(Arrays.toString((Object[]) value));
			} else if (value instanceof int[]) {
				text.append(Arrays.toString((int[]) value));
			} else if (value instanceof short[]) {
				text.append(Arrays.toString((short[]) value));
			} else {
				text.append(value);
			}
		}
		return text.append('}').toString();
	}
}
