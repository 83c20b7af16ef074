/*
 * Walks the plugin's players collection and asks each player's PlayerData to scan nearby entities,
 * checking hasNext before each call to next and ending once the collection is exhausted.
 */
package ixveza;

import java.util.Iterator;

import org.bukkit.entity.Player;

class PlayerTickTask implements Runnable {
    final CombatCheck owner;
    private final PluginMain plugin;

    PlayerTickTask(CombatCheck owner, PluginMain plugin) {
        this.owner = owner;
        this.plugin = plugin;
    }

    @Override
    public void run() {
        int[] guard = CombatCheck.getGuard();
        Iterator iterator = this.plugin.players.iterator();
        boolean checkNext = guard != null;

        while (true) {
            if (checkNext) {
                if (!iterator.hasNext()) {
                    return;
                }

                checkNext = false;
                continue;
            }

            PlayerData.getData((Player) iterator.next()).scanNearbyEntities();
            checkNext = true;
        }
    }
}
