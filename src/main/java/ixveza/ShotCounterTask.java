/*
 * Undoes the single shotCount increment made by GunChargingHandler.shoot once the scheduler runs
 * it after the configured delay.
 */
package ixveza;

class ShotCounterTask implements Runnable {

    final GunChargingHandler owner;
    private final PlayerData data;

    ShotCounterTask(GunChargingHandler owner, PlayerData data) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public void run() {
        data.shotCount--;
    }
}
