/*
 * Runnable that, when run, removes the given Integer key from one player's recentAlerts.
 */
package ixveza;

class RemovePlayerDataTask implements Runnable {
    final Alerts manager;
    private final PlayerData data;
    private final Integer key;

    RemovePlayerDataTask(final Alerts manager, final PlayerData data, final Integer key) {
        this.manager = manager;
        this.data = data;
        this.key = key;
    }

    @Override
    public void run() {
        this.data.recentAlerts.remove(this.key);
    }
}
