/*
 * Holds one player's movement figures in public fields: speed, per-axis deltas, distance, and
 * tick, hit and miss counts. Each instance takes the next id from a static counter in PlayerData
 * that all players share.
 */
package ixveza;

public class MotionSample {
    final PlayerData owner;

    public boolean active = false;
    public double speed = 0;
    public double deltaX = 0;
    public double deltaY = 0;
    public double deltaZ = 0;
    public double distance = 0;
    public int ticks = 0;
    public int hits = 0;
    public int misses = 0;
    public long id = PlayerData.motionIdCounter++;

    public MotionSample(PlayerData owner) {
        this.owner = owner;
        owner.motionSamples.add(this);
    }
}
