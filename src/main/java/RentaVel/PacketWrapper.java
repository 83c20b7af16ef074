/*
 * Wraps a ProtocolLib packet so that subclasses only fill its fields and call send. The static
 * enabled flag is stored and read through isEnabled and setEnabled, and the class itself never
 * consults it.
 */
package RentaVel;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;

import java.lang.reflect.InvocationTargetException;

import org.bukkit.entity.Player;

/**
 * Base of the packet wrappers: holds the packet the wrapper fills and sends it to a player.
 */
public abstract class PacketWrapper {
	protected PacketContainer handle;
	// static guard, true for the whole run
	private static boolean enabled = true;

	/**
	 * @param handle the packet to fill
	 * @param type the kind of packet the wrapper is for
	 */
	protected PacketWrapper(PacketContainer handle, PacketType type) {
		// The type parameter is not stored; the subclass gives the same type when it builds the
		// container.
		this.handle = handle;
	}

	public void send(Player receiver) {
		try {
			ProtocolLibrary.getProtocolManager().sendServerPacket(receiver, this.handle);
		} catch (InvocationTargetException e) {
			// The checked send failure is rethrown unchecked, so callers need no throws clause,
			// and a failed send ends the caller's handler with an exception.
			throw new RuntimeException(e);
		}
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean value) {
		enabled = value;
	}
}
