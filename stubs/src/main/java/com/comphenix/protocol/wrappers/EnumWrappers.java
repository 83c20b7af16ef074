// Stand-in for the ProtocolLib 4.x API (not the real library): only the members this plug-in calls.
package com.comphenix.protocol.wrappers;

// The enums found in packets.
public abstract class EnumWrappers {
	// What a USE_ENTITY packet does to the entity.
	public enum EntityUseAction {
		INTERACT, ATTACK, INTERACT_AT
	}

	// The stage of digging a BLOCK_DIG packet reports (and the other actions the packet carries).
	public enum PlayerDigType {
		START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK, DROP_ALL_ITEMS, DROP_ITEM, RELEASE_USE_ITEM,
		SWAP_HELD_ITEMS
	}

	// A block face.
	public enum Direction {
		DOWN, UP, NORTH, SOUTH, WEST, EAST
	}
}
