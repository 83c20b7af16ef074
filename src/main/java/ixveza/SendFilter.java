/*
 * Holds, for each observing player, the set of entity ids kept from him. At construction it
 * registers a MovementVelocityListener over ENTITY_PACKETS and hands it this filter. hideEntity
 * adds an id and pushes a teleport packet to the observer on the next tick, and showEntity removes
 * the id and has ProtocolLib resend the entity. The sets are concurrent, are created on the first
 * hide and are never removed, and an observer with no entry sees everything.
 */
package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Keeps entities from the players they are hidden from (PluginMain.sendFilter, driven by the Map
 * module): while an entity is hidden from a player, its packets to him are dropped, except the
 * ones that carry its place (getPacketTypes), which reach him with a false one.
 */
public class SendFilter {
	// the entity packets the filters look at: the first integer of each is the entity's id
	static final PacketType[] ENTITY_PACKETS = {
			PacketType.Play.Server.NAMED_ENTITY_SPAWN, PacketType.Play.Server.SPAWN_ENTITY,
			PacketType.Play.Server.SPAWN_ENTITY_LIVING, PacketType.Play.Server.ENTITY_TELEPORT,
			PacketType.Play.Server.REL_ENTITY_MOVE, PacketType.Play.Server.REL_ENTITY_MOVE_LOOK,
			PacketType.Play.Server.ENTITY_LOOK, PacketType.Play.Server.ENTITY_VELOCITY };
	// the packets sent on with a false place instead of being dropped
	private static final Collection<PacketType> POSITION_PACKETS = Arrays.asList(PacketType.Play.Server.ENTITY_TELEPORT);

	private final Plugin plugin;
	private final ProtocolManager manager;
	// the ids of the entities hidden from each player, by the player's entity id
	private final ConcurrentHashMap<Integer, Set<Integer>> hidden = new ConcurrentHashMap<>();
	// when set, every packet goes through as it is
	public boolean applyToOthers;
	// the height hidden entities are reported at
	public double fixedY;

	public SendFilter(Plugin plugin) {
		this.plugin = plugin;
		this.manager = ProtocolLibrary.getProtocolManager();
		this.manager.addPacketListener(new MovementVelocityListener(this, plugin, ENTITY_PACKETS));
	}

	static ProtocolManager getProtocolManager(SendFilter filter) {
		return filter.manager;
	}

	public static Collection<PacketType> getPacketTypes() {
		return POSITION_PACKETS;
	}

	// Whether the player may see the entity, that is, it is not hidden from him.
	public boolean matches(Player observer, int entityId) {
		// The lookup is keyed by the observer's entity id, not by his name or UUID.
		Set<Integer> ids = this.hidden.get(observer.getEntityId());
		return ids == null || !ids.contains(entityId);
	}

	// Hides the entity from the player: his copy of it is moved away, and its packets are filtered from now on.
	public void hideEntity(Player observer, Entity entity) {
		Set<Integer> ids = this.hidden.computeIfAbsent(observer.getEntityId(), id -> ConcurrentHashMap.newKeySet());
		// add returns false when the id was already hidden, so a repeated hide sends no second
		// teleport.
		if (!ids.add(entity.getEntityId())) {
			return;
		}
		Location location = entity.getLocation();
		// The packet carries the entity's id as its first integer and the entity's current
		// coordinates as its three doubles.
		PacketContainer teleport = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
		teleport.getIntegers().write(0, entity.getEntityId());
		teleport.getDoubles().write(0, location.getX()).write(1, location.getY()).write(2, location.getZ());
		// It is sent from a sync task with zero delay, so it goes out from the main thread on the
		// next tick, not inside this call.
		Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this.plugin, new PacketSendTask3(this, observer, teleport), 0L);
	}

	// Shows the entity to the player again: it is sent to him anew, as it is.
	public void showEntity(Player observer, Entity entity) {
		Set<Integer> ids = this.hidden.get(observer.getEntityId());
		// Nothing is resent unless the id was actually hidden from this observer.
		if (ids == null || !ids.remove(entity.getEntityId())) {
			return;
		}
		// updateEntity makes ProtocolLib send the entity to the listed observer again, which
		// restores his copy of it.
		this.manager.updateEntity(entity, Collections.singletonList(observer));
	}
}
