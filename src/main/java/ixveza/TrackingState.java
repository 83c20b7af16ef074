/*
 * Keeps three maps: the last packets for each entity, the hidden entities' ids by UUID, and the
 * ids each observer tracks. At construction it registers a CleanupListener and an
 * EntityPacketFilter over SendFilter.ENTITY_PACKETS, both given this state. refreshEntity marks an
 * observer as tracking an entity and replays what is kept, isTracking answers from the observer's
 * set, and removeEntity and removePlayer prune the maps. All the maps are plain HashMaps.
 */
package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Hides entities at the packet layer: the packets of the entities it holds (entityIds) reach only
 * the players tracking them. It keeps the last packet of each kind sent for each entity, to send
 * again to a player who starts tracking it.
 */
public class TrackingState {
	private final Plugin plugin;
	private final ProtocolManager manager;
	// the last packet of each kind sent for each entity, by entity id
	public Map<Integer, Map<PacketType, PacketContainer>> packetsByEntity = new HashMap<>();
	// the entities it hides, their ids by their unique ids
	public Map<UUID, Integer> entityIds = new HashMap<>();
	// the ids of the entities each player tracks, by the player's entity id
	private final Map<Integer, Set<Integer>> tracked = new HashMap<>();

	public TrackingState(Plugin plugin) {
		this.plugin = plugin;
		this.manager = ProtocolLibrary.getProtocolManager();
		Bukkit.getPluginManager().registerEvents(new CleanupListener(this), plugin);
		this.manager.addPacketListener(new EntityPacketFilter(this, plugin, SendFilter.ENTITY_PACKETS));
	}

	static ProtocolManager getProtocolManager(TrackingState state) {
		return state.manager;
	}

	public boolean isTracking(Player observer, int entityId) {
		Set<Integer> ids = this.tracked.get(observer.getEntityId());
		// An observer with no entry tracks nothing.
		return ids != null && ids.contains(entityId);
	}

	// Forgets an entity that died (destroyed) or whose chunk was unloaded.
	public void removeEntity(Entity entity, boolean destroyed) {
		int entityId = entity.getEntityId();
		for (Set<Integer> ids : this.tracked.values()) {
			// Every observer's set has to be scanned, because tracking is indexed by observer, not
			// by entity.
			ids.remove(entityId);
		}
		this.packetsByEntity.remove(entityId);
		if (destroyed) {
			// Only a destroyed entity loses its UUID entry; after a chunk unload it stays listed
			// in entityIds while its tracking and kept packets are dropped.
			this.entityIds.remove(entity.getUniqueId());
		}
	}

	public void removePlayer(Player player) {
		this.tracked.remove(player.getEntityId());
	}

	// The player tracks the entity from now on: what was kept of it is sent to him again.
	public void refreshEntity(Player observer, Entity entity) {
		// Tracking is recorded before anything is sent.
		this.tracked.computeIfAbsent(observer.getEntityId(), id -> new HashSet<>()).add(entity.getEntityId());
		Map<PacketType, PacketContainer> packets = this.packetsByEntity.get(entity.getEntityId());
		if (packets == null) {
			// When nothing is kept, a sync task sends a full update of the entity to this observer
			// alone on the next tick.
			Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this.plugin,
					new EntityUpdateTask(this, entity, Collections.singletonList(observer)), 0L);
			return;
		}
		for (PacketContainer packet : packets.values()) {
			// Each kept packet goes out through its own zero-delay sync task.
			Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this.plugin, new PacketSendTask(this, observer, packet), 0L);
		}
	}
}
