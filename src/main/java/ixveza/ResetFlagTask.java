/*
 * Clears the sprinting flag of the PlayerData it was built with each time it runs; run never reads
 * the stored listener.
 */
package ixveza;

class ResetFlagTask implements Runnable {

    final PacketVelocityListener velocity;
    private final PlayerData data;

    ResetFlagTask(PacketVelocityListener velocity, PlayerData data) {
        this.velocity = velocity;
        this.data = data;
    }

    @Override
    public void run() {
        this.data.sprinting = false;
    }
}
