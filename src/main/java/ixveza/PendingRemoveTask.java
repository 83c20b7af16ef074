/*
 * Removes the stored player name from the owner's pendingPlayers collection when run, which ends
 * that player's pending entry.
 */
package ixveza;

class PendingRemoveTask implements Runnable {
    final PluginMain owner;
    private final String playerName;

    PendingRemoveTask(PluginMain owner, String playerName) {
        this.owner = owner;
        this.playerName = playerName;
    }

    @Override
    public void run() {
        this.owner.pendingPlayers.remove(this.playerName);
    }
}
