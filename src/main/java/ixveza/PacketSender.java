/*
 * Keeps two maps: entityIds, the entities to hide, and tracked, the entity ids each observer is
 * allowed to see. canSee combines them. refreshEntity adds a pair and resends the entity on the
 * next tick, while removeEntity and removePlayer drop pairs. The two listeners registered in the
 * constructor work through this same instance.
 */
package ixveza;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;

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
 * Hides entities at the packet layer, as TrackingState does, and keeps telling the players who
 * cannot see a hidden entity that it stands far below the world (EntityTeleportTask).
 */
public class PacketSender {
	private final Plugin plugin;
	private final ProtocolManager manager;
	// the entities it hides, their ids by their unique ids
	public Map<UUID, Integer> entityIds = new HashMap<>();
	// the ids of the entities each player tracks, by the player's entity id
	private final Map<Integer, Set<Integer>> tracked = new HashMap<>();

	public PacketSender(Plugin plugin) {
		this.plugin = plugin;
		this.manager = ProtocolLibrary.getProtocolManager();
		Bukkit.getPluginManager().registerEvents(new CleanupListenerAlt(this), plugin);
		this.manager.addPacketListener(new EntityVisibilityListener(this, plugin, SendFilter.ENTITY_PACKETS));
	}

	static ProtocolManager getProtocolManager(PacketSender sender) {
		return sender.manager;
	}

	public boolean isTracking(Player observer, int entityId) {
		Set<Integer> ids = this.tracked.get(observer.getEntityId());
		// An observer with no set yet tracks nothing.
		return ids != null && ids.contains(entityId);
	}

	// Whether the player may see the entity: it is not hidden, or he tracks it.
	public boolean canSee(Player observer, int entityId) {
		// values().contains scans every hidden entity, so the cost grows with the size of
		// entityIds.
		return !this.entityIds.values().contains(entityId) || this.isTracking(observer, entityId);
	}

	// Sends the player where the entity stands (a false place while he cannot see it) after the delay.
	public void scheduleTeleport(Entity entity, Player observer, int delay) {
		Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this.plugin, new EntityTeleportTask(this, entity, observer), delay);
	}

	// Forgets an entity that died (destroyed) or whose chunk was unloaded.
	public void removeEntity(Entity entity, boolean destroyed) {
		int entityId = entity.getEntityId();
		// The id is dropped from every observer's set, so after an unload each player must be
		// refreshed again to see the entity.
		for (Set<Integer> ids : this.tracked.values()) {
			ids.remove(entityId);
		}
		// Only a destroyed entity stops being hidden; an unloaded one stays in entityIds.
		if (destroyed) {
			this.entityIds.remove(entity.getUniqueId());
		}
	}

	public void removePlayer(Player player) {
		// Drops only this observer's own set; his id stays in other observers' sets.
		this.tracked.remove(player.getEntityId());
	}

	// The player tracks the entity from now on: it is sent to him anew.
	public void refreshEntity(Player observer, Entity entity) {
		// computeIfAbsent creates the set on first use, and a delay of 0 runs the update on the
		// next tick.
		this.tracked.computeIfAbsent(observer.getEntityId(), id -> new HashSet<>()).add(entity.getEntityId());
		Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this.plugin,
				new EntityUpdateTaskAlt(this, entity, Collections.singletonList(observer)), 0L);
	}
}
