// Stand-in for the ProtocolLib 4.x API (not the real library): only the members this plug-in calls.
package com.comphenix.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// A packet type of the play protocol (names as in ProtocolLib 4.x for Minecraft 1.16), sent by the client or the server.
// The field lists of each type are in PacketContainer.
public class PacketType {
	private static final List<PacketType> TYPES = new ArrayList<>();

	private final String name;
	private final boolean client;
	private final String className;

	private PacketType(String name, boolean client, String className) {
		this.name = name;
		this.client = client;
		this.className = className;
		synchronized (TYPES) {
			TYPES.add(this);
		}
	}

	public static class Play {
		// Packets the server sends to a client.
		public static class Server {
			public static final PacketType KEEP_ALIVE = new PacketType("KEEP_ALIVE", false, "PacketPlayOutKeepAlive");
			public static final PacketType TRANSACTION = new PacketType("TRANSACTION", false, "PacketPlayOutTransaction");
			public static final PacketType SPAWN_ENTITY = new PacketType("SPAWN_ENTITY", false, "PacketPlayOutSpawnEntity");
			public static final PacketType SPAWN_ENTITY_LIVING = new PacketType("SPAWN_ENTITY_LIVING", false, "PacketPlayOutSpawnEntityLiving");
			public static final PacketType NAMED_ENTITY_SPAWN = new PacketType("NAMED_ENTITY_SPAWN", false, "PacketPlayOutNamedEntitySpawn");
			public static final PacketType ENTITY_DESTROY = new PacketType("ENTITY_DESTROY", false, "PacketPlayOutEntityDestroy");
			public static final PacketType REL_ENTITY_MOVE = new PacketType("REL_ENTITY_MOVE", false, "PacketPlayOutRelEntityMove");
			public static final PacketType REL_ENTITY_MOVE_LOOK = new PacketType("REL_ENTITY_MOVE_LOOK", false, "PacketPlayOutRelEntityMoveLook");
			public static final PacketType ENTITY_LOOK = new PacketType("ENTITY_LOOK", false, "PacketPlayOutEntityLook");
			public static final PacketType ENTITY_TELEPORT = new PacketType("ENTITY_TELEPORT", false, "PacketPlayOutEntityTeleport");
			public static final PacketType ENTITY_VELOCITY = new PacketType("ENTITY_VELOCITY", false, "PacketPlayOutEntityVelocity");
			public static final PacketType POSITION = new PacketType("POSITION", false, "PacketPlayOutPosition");
			public static final PacketType BLOCK_CHANGE = new PacketType("BLOCK_CHANGE", false, "PacketPlayOutBlockChange");
			public static final PacketType MULTI_BLOCK_CHANGE = new PacketType("MULTI_BLOCK_CHANGE", false, "PacketPlayOutMultiBlockChange");
			// the chunk data a client is sent for a chunk coming into its view (fields: chunk x, chunk z)
			public static final PacketType MAP_CHUNK = new PacketType("MAP_CHUNK", false, "PacketPlayOutMapChunk");
		}

		// Packets a client sends to the server.
		public static class Client {
			public static final PacketType TELEPORT_ACCEPT = new PacketType("TELEPORT_ACCEPT", true, "PacketPlayInTeleportAccept");
			public static final PacketType TRANSACTION = new PacketType("TRANSACTION", true, "PacketPlayInTransaction");
			public static final PacketType USE_ENTITY = new PacketType("USE_ENTITY", true, "PacketPlayInUseEntity");
			public static final PacketType KEEP_ALIVE = new PacketType("KEEP_ALIVE", true, "PacketPlayInKeepAlive");
			public static final PacketType POSITION = new PacketType("POSITION", true, "PacketPlayInPosition");
			public static final PacketType POSITION_LOOK = new PacketType("POSITION_LOOK", true, "PacketPlayInPositionLook");
			public static final PacketType LOOK = new PacketType("LOOK", true, "PacketPlayInLook");
			public static final PacketType FLYING = new PacketType("FLYING", true, "PacketPlayInFlying");
			public static final PacketType ABILITIES = new PacketType("ABILITIES", true, "PacketPlayInAbilities");
			public static final PacketType BLOCK_DIG = new PacketType("BLOCK_DIG", true, "PacketPlayInBlockDig");
			public static final PacketType SET_CREATIVE_SLOT = new PacketType("SET_CREATIVE_SLOT", true, "PacketPlayInSetCreativeSlot");
			public static final PacketType ARM_ANIMATION = new PacketType("ARM_ANIMATION", true, "PacketPlayInArmAnimation");
			public static final PacketType USE_ITEM = new PacketType("USE_ITEM", true, "PacketPlayInUseItem");
			public static final PacketType BLOCK_PLACE = new PacketType("BLOCK_PLACE", true, "PacketPlayInBlockPlace");
			public static final PacketType CLIENT_COMMAND = new PacketType("CLIENT_COMMAND", true, "PacketPlayInClientCommand");
		}
	}

	// Every packet type, the server's first and then the client's.
	public static Iterable<PacketType> values() {
		// loading the two classes creates their types
		PacketType first = Play.Server.KEEP_ALIVE;
		PacketType last = Play.Client.KEEP_ALIVE;
		// The list holds only the Play types declared here, in the order their classes loaded,
		// while ProtocolLib's values() also includes the handshake, status and login types.
		synchronized (TYPES) {
			return Collections.unmodifiableList(new ArrayList<>(TYPES));
		}
	}

	public String name() {
		return this.name;
	}

	public boolean isClient() {
		return this.client;
	}

	public boolean isServer() {
		return !this.client;
	}

	// Whether the running server has this packet; the stand-in server handles every type declared here.
	public boolean isSupported() {
		return true;
	}

	@Override
	public String toString() {
		return this.name + "[PLAY, " + (this.client ? "CLIENT" : "SERVER") + ", classNames: [" + this.className + "]]";
	}
}
