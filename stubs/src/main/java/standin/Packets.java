// Stand-in server (not a real Minecraft server): the packets the server sends to players, and what it tracks for them.
package standin;

import java.lang.reflect.InvocationTargetException;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.comphenix.protocol.wrappers.WrappedBlockData;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

// Every packet goes through ProtocolManager.sendServerPacket, so the plug-in's listeners see it (and may cancel or
// replace it); what comes out reaches deliver, which prints it when "packets <name> on" was given. A player's client
// is sent the chunks within VIEW_DISTANCE of it (MAP_CHUNK) and the entities standing in them (spawn packets, then
// movement packets as they move, ENTITY_DESTROY when they go), the block changes in them (BLOCK_CHANGE) and a
// KEEP_ALIVE every 20 ticks.
final class Packets {
	private final StandInServer server;

	Packets(StandInServer server) {
		this.server = server;
	}

	static boolean inView(Location center, int chunkX, int chunkZ) {
		return Math.abs((center.getBlockX() >> 4) - chunkX) <= StandInServer.VIEW_DISTANCE
				&& Math.abs((center.getBlockZ() >> 4) - chunkZ) <= StandInServer.VIEW_DISTANCE;
	}

	static boolean sees(StandInPlayer viewer, Location at) {
		// Entities are shown here by the same square of chunks as the chunks themselves; the game
		// tracks each entity type within its own range, capped by the view distance.
		return inView(viewer.loc(), at.getBlockX() >> 4, at.getBlockZ() >> 4);
	}

	// Sends through the protocol manager (its listeners, then deliver).
	void send(StandInPlayer to, PacketContainer packet) {
		if (!to.isOnline()) {
			return;
		}
		try {
			this.server.protocol.sendServerPacket(to, packet);
		} catch (InvocationTargetException e) {
			this.server.error("Cannot send " + packet.getType().name() + " to " + to.getName(), e);
		}
	}

	// The packet sink: the packet as the listeners left it reaches the client.
	void deliver(Player receiver, PacketContainer packet) {
		if (!(receiver instanceof StandInPlayer)) {
			return;
		}
		StandInPlayer player = (StandInPlayer) receiver;
		if (!player.isOnline()) {
			return;
		}
		if (packet.getType() == PacketType.Play.Server.KEEP_ALIVE) {
			player.lastKeepAlive = packet.getLongs().read(0);
			player.lastKeepAliveNanos = System.nanoTime();
		}
		if (player.printPackets()) {
			this.server.print("[packet " + player.getName() + "] " + packet);
		}
	}

	void keepAlive(StandInPlayer player, long id) {
		PacketContainer packet = new PacketContainer(PacketType.Play.Server.KEEP_ALIVE);
		packet.getLongs().write(0, id);
		send(player, packet);
	}

	// --- blocks and chunks ---

	void blockChange(StandInPlayer to, int x, int y, int z, Material type, int data) {
		PacketContainer packet = new PacketContainer(PacketType.Play.Server.BLOCK_CHANGE);
		packet.getBlockPositionModifier().write(0, new BlockPosition(x, y, z));
		packet.getBlockData().write(0, WrappedBlockData.createData(type, data));
		send(to, packet);
	}

	// A block of the world changed: every player who sees its chunk is told.
	void blockChanged(int x, int y, int z, Material type) {
		for (StandInPlayer player : this.server.onlinePlayers()) {
			if (inView(player.loc(), x >> 4, z >> 4)) {
				blockChange(player, x, y, z, type, 0);
			}
		}
	}

	// Sends the chunks that came into the player's view (MAP_CHUNK), forgets those that left it, then the world
	// unloads the chunks no one sees any more.
	void updateChunks(StandInPlayer player) {
		int cx = player.loc().getBlockX() >> 4;
		int cz = player.loc().getBlockZ() >> 4;
		int d = StandInServer.VIEW_DISTANCE;
		// Chunks that leave the view are only dropped from the set; the game sends the client
		// UNLOAD_CHUNK for each of them.
		player.sentChunks.removeIf(k -> !inView(player.loc(), (int) (k >> 32), (int) (long) k));
		for (int x = cx - d; x <= cx + d; x++) {
			for (int z = cz - d; z <= cz + d; z++) {
				long k = StandInWorld.chunkKey(x, z);
				if (player.sentChunks.add(k)) {
					this.server.world.getChunkAt(x, z);
					PacketContainer packet = new PacketContainer(PacketType.Play.Server.MAP_CHUNK);
					// Only the chunk's coordinates are written; the game's MAP_CHUNK also carries
					// the chunk's blocks, heightmaps and block entities.
					packet.getIntegers().write(0, x).write(1, z);
					send(player, packet);
				}
			}
		}
		this.server.world.unloadUnseen();
	}

	// --- entities ---

	PacketContainer spawnPacket(StandInEntity entity) {
		Location at = entity.loc();
		// Only the spawn packet with id, type and position is built. The type is the EntityType
		// ordinal, not the game's entity type id, and the game follows a spawn with the entity's
		// metadata, which is never sent here.
		PacketContainer packet;
		if (entity instanceof StandInPlayer) {
			packet = new PacketContainer(PacketType.Play.Server.NAMED_ENTITY_SPAWN);
			packet.getIntegers().write(0, entity.getEntityId());
		} else if (entity instanceof StandInLivingEntity) {
			packet = new PacketContainer(PacketType.Play.Server.SPAWN_ENTITY_LIVING);
			packet.getIntegers().write(0, entity.getEntityId()).write(1, entity.getType().ordinal());
		} else {
			packet = new PacketContainer(PacketType.Play.Server.SPAWN_ENTITY);
			packet.getIntegers().write(0, entity.getEntityId()).write(6, entity.getType().ordinal());
		}
		packet.getDoubles().write(0, at.getX()).write(1, at.getY()).write(2, at.getZ());
		return packet;
	}

	PacketContainer destroyPacket(StandInEntity entity) {
		PacketContainer packet = new PacketContainer(PacketType.Play.Server.ENTITY_DESTROY);
		packet.getIntegerArrays().write(0, new int[] { entity.getEntityId() });
		return packet;
	}

	// The entity spawned (from null) or moved (from its old place; teleport: by the server): each other player who
	// now sees it and did not is sent its spawn packet, who saw it and no longer does ENTITY_DESTROY, who still sees
	// it ENTITY_TELEPORT (a teleport, or a move of more than 8 blocks) or REL_ENTITY_MOVE / ENTITY_LOOK / REL_ENTITY_MOVE_LOOK.
	void track(StandInEntity entity, Location from, boolean teleport) {
		for (StandInPlayer viewer : this.server.onlinePlayers()) {
			if (viewer == entity) {
				continue;
			}
			boolean sees = sees(viewer, entity.loc()) && !entity.isDead();
			boolean saw = viewer.tracked.contains(entity.getEntityId());
			if (sees && !saw) {
				viewer.tracked.add(entity.getEntityId());
				send(viewer, spawnPacket(entity));
			} else if (!sees && saw) {
				viewer.tracked.remove(entity.getEntityId());
				send(viewer, destroyPacket(entity));
			} else if (sees && from != null) {
				send(viewer, movePacket(entity, from, teleport));
			}
		}
	}

	// The entity is gone: those who saw it get ENTITY_DESTROY.
	void untrack(StandInEntity entity) {
		for (StandInPlayer viewer : this.server.onlinePlayers()) {
			if (viewer.tracked.remove(entity.getEntityId())) {
				send(viewer, destroyPacket(entity));
			}
		}
	}

	// The player moved: entities that came into its view are spawned for it, those that left are destroyed.
	void updateView(StandInPlayer player) {
		for (StandInEntity entity : this.server.world.entities()) {
			if (entity == player) {
				continue;
			}
			boolean sees = sees(player, entity.loc()) && !entity.isDead();
			boolean saw = player.tracked.contains(entity.getEntityId());
			if (sees && !saw) {
				player.tracked.add(entity.getEntityId());
				send(player, spawnPacket(entity));
			} else if (!sees && saw) {
				player.tracked.remove(entity.getEntityId());
				send(player, destroyPacket(entity));
			}
		}
	}

	private PacketContainer movePacket(StandInEntity entity, Location from, boolean teleport) {
		Location to = entity.loc();
		double dx = to.getX() - from.getX();
		double dy = to.getY() - from.getY();
		double dz = to.getZ() - from.getZ();
		if (teleport || Math.abs(dx) > 8 || Math.abs(dy) > 8 || Math.abs(dz) > 8) {
			PacketContainer packet = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
			packet.getIntegers().write(0, entity.getEntityId());
			packet.getDoubles().write(0, to.getX()).write(1, to.getY()).write(2, to.getZ());
			packet.getBooleans().write(0, entity.isOnGround());
			return packet;
		}
		boolean moved = dx != 0 || dy != 0 || dz != 0;
		boolean turned = to.getYaw() != from.getYaw() || to.getPitch() != from.getPitch();
		PacketType type = moved && turned ? PacketType.Play.Server.REL_ENTITY_MOVE_LOOK
				: moved ? PacketType.Play.Server.REL_ENTITY_MOVE : PacketType.Play.Server.ENTITY_LOOK;
		PacketContainer packet = new PacketContainer(type);
		packet.getIntegers().write(0, entity.getEntityId());
		if (moved) {
			packet.getShorts().write(0, (short) Math.round(dx * 4096)).write(1, (short) Math.round(dy * 4096)).write(2,
					(short) Math.round(dz * 4096));
		}
		packet.getBooleans().write(0, entity.isOnGround()).write(1, turned).write(2, moved);
		return packet;
	}

	// ENTITY_VELOCITY (units of 1/8000 block per tick) to the entity itself, if a player, and to those who see it.
	void velocity(StandInEntity entity) {
		PacketContainer packet = new PacketContainer(PacketType.Play.Server.ENTITY_VELOCITY);
		packet.getIntegers().write(0, entity.getEntityId()).write(1, velocityUnits(entity.velocity.getX()))
				.write(2, velocityUnits(entity.velocity.getY())).write(3, velocityUnits(entity.velocity.getZ()));
		for (StandInPlayer viewer : this.server.onlinePlayers()) {
			if (viewer == entity || viewer.tracked.contains(entity.getEntityId())) {
				send(viewer, packet.shallowClone());
			}
		}
	}

	private static int velocityUnits(double value) {
		return (int) (Math.max(-3.9, Math.min(3.9, value)) * 8000.0);
	}

	// The server's POSITION packet that moves the client (with a teleport id the client confirms).
	void position(StandInPlayer player) {
		Location at = player.loc();
		PacketContainer packet = new PacketContainer(PacketType.Play.Server.POSITION);
		packet.getDoubles().write(0, at.getX()).write(1, at.getY()).write(2, at.getZ());
		packet.getFloat().write(0, at.getYaw()).write(1, at.getPitch());
		packet.getIntegers().write(0, player.nextTeleportId++);
		send(player, packet);
	}
}
