package ixveza;

class RemovePlayerDataTask implements Runnable {
    final Alerts manager;
    private final PlayerData data;
    private final Integer key;

    RemovePlayerDataTask(final Alerts m, final PlayerData b1, final Integer integer) {
        this.manager = m;
        this.data = b1;
        this.key = integer;
    }

    @Override
    public void run() {
        this.data.recentAlerts.remove(this.key);
    }
}
