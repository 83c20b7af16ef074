/*
 * Runs the reach check for one intercepted entity-use packet as a deferred task. It reads the
 * target entity, then takes the click action from the older action field or, failing that, the
 * newer wrapped one. The sending player and the target go to the owning ReachChecker only when the
 * action is an attack.
 */
package ixveza;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.WrappedEnumEntityUseAction;

import org.bukkit.entity.Entity;

class AttackPacketTask implements Runnable {
	final ReachChecker owner;
	private final PacketContainer container;
	private final PacketEvent event;

	AttackPacketTask(ReachChecker owner, PacketContainer container, PacketEvent event) {
		super();
		this.owner = owner;
		this.container = container;
		this.event = event;
	}

	@Override
	public void run() {
		int[] guard = CombatCheck.getGuard();
		Entity target = null;
		try {
			// If the target cannot be read or is absent, the task ends without any check.
			target = container.getEntityModifier(event).read(0);
			if (target == null) {
				return;
			}
		} catch (RuntimeException x) {
			return;
		}
		EnumWrappers.EntityUseAction clickType = null;
		WrappedEnumEntityUseAction newType = null;
		try {
			clickType = container.getEntityUseActions().read(0);
		} catch (Exception v) {

		}
		try {
			newType = container.getEnumEntityUseActions().read(0);
		} catch (Exception | Error v) {

		}
		try {
			// When the older action field could not be read, the newer wrapped action is used
			// instead, and with neither the task returns. This fallback runs only when
			// CombatCheck.getGuard() gave a non-null value.
			if (guard != null && clickType == null) {
				if (newType != null) {
					clickType = newType.getAction();
				} else {
					return;
				}
			}
			if (clickType.equals(EnumWrappers.EntityUseAction.ATTACK)) {
				owner.checkReach(event.getPlayer(), target);
			}
		} catch (RuntimeException x) {
			throw x;
		}
	}
}
