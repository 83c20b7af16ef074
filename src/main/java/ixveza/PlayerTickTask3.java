/*
 * Estimates server ticks per second by counting how many runs land in each wall-clock second, and
 * publishes that estimate and values derived from it as static fields on PluginMain. It also
 * advances a global tick counter. It then walks the owner's online players, runs the aim check and
 * refreshes PlayerData state: gliding, head space, vehicle and, now and then, the set of entities
 * tracked near a player. After the last player it clears the owner's entity cache.
 */
package ixveza;

import java.util.Iterator;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

class PlayerTickTask3 implements Runnable
{
    long currentSecond;
    long previousSecond;
    /**
     * Runs seen so far within previousSecond.
     */
    int ticksInSecond;
    /**
     * Player updates counted across all players and runs, reset once it exceeds 20.
     */
    int playersChecked;
    final PluginMain owner;
    
    PlayerTickTask3(final PluginMain owner) {
        this.owner = owner;
        this.playersChecked = 0;
        // the first second is counted from the start, not folded in as a second without ticks
        this.previousSecond = System.currentTimeMillis() / 1000L;
    }
    
    @Override
    public void run() {
        final String[] pk = Module.getStrings();
        this.currentSecond = System.currentTimeMillis() / 1000L;
        if (pk == null && this.previousSecond == this.currentSecond) {
            ++this.ticksInSecond;
        }
        else {
            // Fold the ticks counted in the last second into the running TPS average
            final boolean useTicks;
            if (pk == null) {
                this.previousSecond = this.currentSecond;
                // Only the first completed second, when no estimate exists yet, takes the raw
                // count instead of averaging it with 0.0.
                useTicks = PluginMain.measuredTps == 0.0;
            }
            else {
                useTicks = this.previousSecond == this.currentSecond;
            }
            // The run that opens a new second isn't added to the count, since the counter is reset
            // to 0 below. For example, an estimate of 19.5 and a count of 18 average to 18.75, and
            // the 0.5 added next gives 19.25.
            PluginMain.measuredTps = (useTicks ? this.ticksInSecond : ((PluginMain.measuredTps + this.ticksInSecond) / 2.0));
            PluginMain.measuredTps += 0.5;
            if (pk == null) {
                // A full count of 20 would otherwise give 20.5, so the estimate is capped at 20.0.
                if (PluginMain.measuredTps > 20.0) {
                    PluginMain.measuredTps = 20.0;
                }
                this.ticksInSecond = 0;
            }
            // For example, 19.25 gives 0.9625.
            PluginMain.averageTps = PluginMain.measuredTps / 20.0;
            // the integrations' tick counts follow the measured rate; ticks missing from the second mean lag
            PluginMain.tickRate = PluginMain.measuredTps;
            // The cast truncates, so 19.25 gives 0 lag ticks and 18.6 gives 1.
            PluginMain.lagTicks = (int) (20.0 - PluginMain.measuredTps);
        }
        PluginMain.tickCounter++;
        // The reset comes 1000 short of Integer.MAX_VALUE, so the increment never overflows.
        if (pk == null && PluginMain.tickCounter >= 2147482647) {
            PluginMain.tickCounter = 0;
        }
        final Iterator<Player> iterator = this.owner.players.iterator();
        int fk = 0;
        if (pk == null) {
            fk = 1;
        }
        // With pk null, fk is a state switch: 1 tests iterator.hasNext(), 0 takes the next player,
        // and offline players are skipped.
        while (true) {
            boolean more;
            if (fk == 0) {
                final Player player = iterator.next();
                if (pk == null && !player.isOnline()) {
                    fk = 1;
                    continue;
                }
                final PlayerData pd = PlayerData.getData(player);
                this.owner.markTiming(1);
                this.owner.markTiming(1);
                this.owner.markTiming(2);
                this.owner.markTiming(2);
                this.owner.markTiming(4);
                if (pk == null) {
                    try {
                        if (AimCheck.instance != null) {
                            // The two distances hold the nearby entity counts stored at the last
                            // refresh below. An exception is printed instead of thrown, so one
                            // player's failure doesn't stop the loop.
                            AimCheck.instance.checkAim(player, pd.sprintDistance, pd.walkDistance);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.owner.markTiming(4);
                    pd.gliding = PluginMain.isGliding(player);
                }
                // The block 1.8 above the feet is tested first, and the block at 2.2 only when
                // that one isn't solid.
                boolean solid = player.getLocation().add(0.0, 1.8, 0.0).getBlock().getType().isSolid();
                if (pk == null && !solid) {
                    solid = player.getLocation().add(0.0, 2.2, 0.0).getBlock().getType().isSolid();
                }
                pd.blockedAbove = solid;
                pd.vehicle = PluginMain.isInVehicle(player);
                ++this.playersChecked;
                if (pk == null) {
                    // After more than 20 player updates, refresh the tracked nearby entities
                    if (this.playersChecked > 20) {
                        final List<Entity> nearby = player.getNearbyEntities(2.0, 2.0, 2.0);
                        pd.walkDistance = nearby.size();
                        pd.sprintDistance = nearby.size();
                        // The 2-block box is centred on pd.lastEntity when it is set, and on the
                        // player otherwise.
                        final List<Entity> trackerList = (pd.lastEntity != null) ? pd.lastEntity.getNearbyEntities(2.0, 2.0, 2.0) : player.getNearbyEntities(2.0, 2.0, 2.0);
                        for (final Entity trackEnt : trackerList) {
                            // Entities newly in range are added once, with no duplicates.
                            if (!pd.blockHistory.contains(trackEnt)) {
                                pd.blockHistory.add(trackEnt);
                            }
                        }
                        final Iterator history = pd.blockHistory.iterator();
                        while (history.hasNext()) {
                            final Entity trackEnt = (Entity) history.next();
                            if (!trackerList.contains(trackEnt)) {
                                pd.blockHistory.remove(trackEnt);
                            }
                        }
                        this.playersChecked = 0;
                    }
                    fk = 1;
                    continue;
                }
                more = this.playersChecked != 0;
            }
            else {
                more = iterator.hasNext();
            }
            if (!more) {
                this.owner.markTiming(6);
                // This runs once per run, after the last player is handled.
                this.owner.entityCache.clear();
                System.nanoTime();
                this.owner.markTiming(6);
                if (pk == null) {
                    return;
                }
                fk = 1;
                continue;
            }
            fk = 0;
        }
    }
}
