// Stand-in for the ProtocolLib 4.x API (not the real library): only the members this plug-in calls.
package com.comphenix.protocol;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.reflect.FieldAccessException;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

// Registers packet listeners and sends packets through them (StandInProtocolManager does the work).
public interface ProtocolManager {
	// Sends a server packet to the player, through the listeners registered for its type.
	void sendServerPacket(Player receiver, PacketContainer packet) throws InvocationTargetException;

	void addPacketListener(PacketListener listener);

	// Sends the entity to the observers again, as when it comes into their view (destroy, then spawn).
	void updateEntity(Entity entity, List<Player> observers) throws FieldAccessException;

	// The entity with this id in the world, or null.
	Entity getEntityFromID(World container, int id) throws FieldAccessException;
}
