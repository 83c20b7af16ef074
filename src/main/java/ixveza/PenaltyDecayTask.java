/*
 * Lowers each tracked player's violation level in PluginMain.alerts by a configured amount and
 * drops any entry that falls below zero. Players come from the owner's player collection, and a
 * player with no entry is left alone.
 */
package ixveza;

import java.util.Iterator;

import org.bukkit.entity.Player;

class PenaltyDecayTask implements Runnable
{
    final PluginMain owner;
    private static final String key;
    
    PenaltyDecayTask(final PluginMain owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        final String[] pk = Module.getStrings();
        double amount = 1.0;
        try {
            // If the config lookup throws, amount keeps its default of 1.0.
            amount = PluginMain.configManager.getDouble(PenaltyDecayTask.key);
        }
        catch (Exception ex) {}
        final Iterator<Player> iterator = this.owner.players.iterator();
        int penalty = 0;
        if (pk == null) {
            penalty = 1;
        }
        // With pk null, penalty works as a state switch: 1 means test iterator.hasNext(), 0 means
        // take the next player, and the method returns once the iterator is exhausted.
        while (true) {
            if (penalty == 0) {
                final Player player = iterator.next();
                // penalty is reused here as a flag for whether the player has a stored level.
                penalty = (PluginMain.alerts.violationLevels.containsKey(player.getName()) ? 1 : 0);
                if (pk == null) {
                    if (penalty != 0) {
                        // Reduce the stored penalty and drop it once it falls below zero
                        final double level = PluginMain.alerts.violationLevels.get(player.getName()) - amount;
                        PluginMain.alerts.violationLevels.put(player.getName(), level);
                        if (level < 0.0) {
                            PluginMain.alerts.violationLevels.remove(player.getName());
                        }
                    }
                    penalty = 1;
                    continue;
                }
            }
            else {
                penalty = (iterator.hasNext() ? 1 : 0);
            }
            if (penalty == 0) {
                if (pk == null) {
                    return;
                }
                penalty = 1;
                continue;
            }
            penalty = 0;
        }
    }
    
    static {
        key = "".intern();
    }
}
