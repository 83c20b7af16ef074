/*
 * Follow-up task scheduled by DelayedCleanup. If the plugin still holds an entity list under the
 * player's name, it removes each entity and that list entry. It then clears the player's
 * playerEntities entry in every case.
 */
package ixveza;

import java.util.ArrayList;
import java.util.Iterator;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

class PlayerEntityCleanup implements Runnable {
	final DelayedCleanup owner;
	private final Player player;

	PlayerEntityCleanup(DelayedCleanup owner, Player player) {
		this.owner = owner;
		this.player = player;
	}

	@Override
	public void run() {
		if (DelayedCleanup.getPlugin(owner).playerEntityLists.containsKey(player.getName())) {
			for (Iterator iterator = ((ArrayList) DelayedCleanup.getPlugin(owner).playerEntityLists
					.get(player.getName())).iterator(); iterator.hasNext();) {
				((Entity) iterator.next()).remove();
			}

			DelayedCleanup.getPlugin(owner).playerEntityLists.remove(player.getName());
		}
		DelayedCleanup.getPlugin(owner).playerEntities.remove(player.getName());
	}
}
