// Stand-in for ProtocolLib 4.x (not the real library): the working protocol manager, driven by the stand-in server.
package com.comphenix.protocol;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.ListeningWhitelist;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.reflect.FieldAccessException;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

// Keeps the packet listeners in registration order and runs packets through them: a sent server packet goes to the
// onPacketSending of each listener whose sending whitelist holds its type, a received client packet to onPacketReceiving,
// by ListenerPriority (LOWEST first, MONITOR last; same priority in registration order). Every listener is called even
// after one cancels; an exception thrown by a listener is printed and the next listener is called.
// The stand-in server sets where sent packets go (setPacketSink) and how entity ids are found (setEntityResolver),
// and hands in the client's packets (receiveClientPacket).
public class StandInProtocolManager implements ProtocolManager {
	private final List<PacketListener> listeners = new CopyOnWriteArrayList<>();
	private volatile BiConsumer<Player, PacketContainer> sink;
	private volatile BiFunction<World, Integer, Entity> entityResolver;

	// Where a sent server packet goes once no listener cancelled it (the packet the listeners left in the event).
	public void setPacketSink(BiConsumer<Player, PacketContainer> sink) {
		this.sink = sink;
	}

	// How an entity id is looked up in a world (null: not found).
	public void setEntityResolver(BiFunction<World, Integer, Entity> resolver) {
		this.entityResolver = resolver;
	}

	@Override
	public void addPacketListener(PacketListener listener) {
		if (listener != null && !this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	public void removePacketListener(PacketListener listener) {
		this.listeners.remove(listener);
	}

	// Removes every listener of this plug-in (done when it is disabled).
	public void removePacketListeners(Plugin plugin) {
		for (PacketListener listener : this.listeners) {
			if (listener.getPlugin() == plugin) {
				this.listeners.remove(listener);
			}
		}
	}

	public List<PacketListener> getPacketListeners() {
		return new ArrayList<>(this.listeners);
	}

	@Override
	public void sendServerPacket(Player receiver, PacketContainer packet) throws InvocationTargetException {
		PacketEvent event = new PacketEvent(packet, receiver, true);
		for (PacketListener listener : ordered(packet.getType(), true)) {
			try {
				listener.onPacketSending(event);
			} catch (VirtualMachineError e) {
				throw e;
			} catch (Throwable e) {
				report("onPacketSending", listener, e);
			}
		}
		// With no sink set, a packet that passes every listener is dropped here without error,
		// where ProtocolLib would write it to the player's connection.
		BiConsumer<Player, PacketContainer> target = this.sink;
		if (!event.isCancelled() && target != null) {
			target.accept(receiver, event.getPacket());
		}
	}

	// Runs a packet the player's client sent through the receiving listeners; true if none cancelled it, so the
	// server goes on to act on it.
	public boolean receiveClientPacket(Player sender, PacketContainer packet) {
		PacketEvent event = new PacketEvent(packet, sender, false);
		for (PacketListener listener : ordered(packet.getType(), false)) {
			try {
				listener.onPacketReceiving(event);
			} catch (VirtualMachineError e) {
				throw e;
			} catch (Throwable e) {
				report("onPacketReceiving", listener, e);
			}
		}
		return !event.isCancelled();
	}

	@Override
	public void updateEntity(Entity entity, List<Player> observers) throws FieldAccessException {
		// Unlike ProtocolLib, which has the server resend the entity in full, this manager sends
		// each observer only a destroy packet and a bare spawn packet holding the id and x, y, z,
		// with every other spawn field left 0 or null.
		for (Player observer : observers) {
			if (observer == null || observer == entity) {
				continue;
			}
			PacketContainer destroy = new PacketContainer(PacketType.Play.Server.ENTITY_DESTROY);
			destroy.getIntegerArrays().write(0, new int[] { entity.getEntityId() });
			PacketContainer spawn;
			if (entity instanceof Player) {
				spawn = new PacketContainer(PacketType.Play.Server.NAMED_ENTITY_SPAWN);
			} else if (entity instanceof LivingEntity) {
				spawn = new PacketContainer(PacketType.Play.Server.SPAWN_ENTITY_LIVING);
			} else {
				spawn = new PacketContainer(PacketType.Play.Server.SPAWN_ENTITY);
			}
			spawn.getIntegers().write(0, entity.getEntityId());
			spawn.getDoubles().write(0, entity.getLocation().getX()).write(1, entity.getLocation().getY()).write(2,
					entity.getLocation().getZ());
			try {
				sendServerPacket(observer, destroy);
				sendServerPacket(observer, spawn);
			} catch (InvocationTargetException e) {
				throw new FieldAccessException("Cannot update the entity for " + observer.getName(), e);
			}
		}
	}

	@Override
	public Entity getEntityFromID(World container, int id) throws FieldAccessException {
		BiFunction<World, Integer, Entity> resolver = this.entityResolver;
		// Until setEntityResolver is called, every id gives null here, whereas ProtocolLib looks
		// the entity up in the world itself.
		return resolver == null ? null : resolver.apply(container, id);
	}

	// The listeners for this type in the given direction, by priority, keeping registration order within one.
	private List<PacketListener> ordered(PacketType type, boolean sending) {
		List<PacketListener> result = new ArrayList<>();
		for (ListenerPriority priority : ListenerPriority.values()) {
			for (PacketListener listener : this.listeners) {
				ListeningWhitelist whitelist = sending ? listener.getSendingWhitelist() : listener.getReceivingWhitelist();
				if (whitelist != null && whitelist.getPriority() == priority && whitelist.getTypes().contains(type)) {
					result.add(listener);
				}
			}
		}
		return result;
	}

	private static void report(String method, PacketListener listener, Throwable e) {
		Plugin plugin = listener.getPlugin();
		// Failures go to standard error, not through ProtocolLib's own error reporter.
		System.err.println("[ProtocolLib] Unhandled exception occurred in " + method + "(PacketEvent) for "
				+ (plugin == null ? "an unknown plugin" : plugin.getName()) + " (" + listener.getClass().getName() + ")");
		e.printStackTrace();
	}
}
