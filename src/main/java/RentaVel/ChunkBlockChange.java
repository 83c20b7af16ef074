/*
 * Builds a multi-block change packet and sends it to one player. The constructor fills every field
 * with defaults, setChunkCoord fixes the chunk, setLocationAndChanges writes the change records as
 * an array, and sendTo passes the packet to the protocol manager through PacketWrapper.send.
 */
package RentaVel;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.ChunkCoordIntPair;
import com.comphenix.protocol.wrappers.MultiBlockChangeInfo;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The multi-block change as servers before 1.16.2 send it: one chunk, and a record per changed
 * block (its place in the chunk and its new block data).
 */
public class ChunkBlockChange extends PacketWrapper {
	public static final PacketType TYPE = PacketType.Play.Server.MULTI_BLOCK_CHANGE;

	public ChunkBlockChange() {
		super(new PacketContainer(TYPE), TYPE);
		// Defaults are written at once, so fields the caller never sets still hold a value when
		// the packet is sent.
		handle.getModifier().writeDefaults();
	}

	// Set first: the records are read and written relative to this chunk.
	public void setChunkCoord(ChunkCoordIntPair chunk) {
		handle.getChunkCoordIntPairs().write(0, chunk);
	}

	/**
	 * Writes the records. The location is the receiver's; the packet itself carries no world, so
	 * only the changes go into it.
	 */
	public void setLocationAndChanges(Location location, List<MultiBlockChangeInfo> changes) {
		// The list is copied into a fresh array, so later edits to the caller's list do not reach
		// the packet; the location argument is not read here.
		handle.getMultiBlockChangeInfoArrays().write(0, changes.toArray(new MultiBlockChangeInfo[0]));
	}

	public void sendTo(Player receiver) {
		this.send(receiver);
	}
}
