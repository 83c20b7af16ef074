/*
 * Holds a timestamped value, location and flag for one player; it joins its owner's samples list
 * when built and takes an id from a counter shared by all players.
 */
package ixveza;

import org.bukkit.Location;

public class TimedSample {
    final PlayerData owner;

    public double value = 0;
    public long time = 0;
    public Location location;
    public boolean flag = false;
    public long id = PlayerData.sampleIdCounter++;

    public TimedSample(PlayerData owner) {
        this.owner = owner;
        owner.samples.add(this);
    }
}
