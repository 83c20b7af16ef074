/*
 * Moves one knockback path on by a tick per run. It shares a ShotRecord, which holds its own task
 * id and active flag, with the task that scheduled it. It also shares PlayerData's lastTime,
 * velocity and flagCounts with Velocity and the other paths.
 */
package ixveza;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * One predicted knockback path (Velocity.spawnMarker). Once a tick it moves the path on by its
 * velocity, then slows the velocity by air drag and gravity, and walks the debug marker (if one was
 * spawned) along it. The path in slot 0 keeps data.velocity up to date; spawnTrail adds that to a
 * velocity that arrives while the path runs. The path ends when it reaches a solid block, after a
 * second, or when a newer velocity replaced it (data.lastTime is then another time).
 */
class EffectTask implements Runnable {
	final Velocity owner;
	private final Location location;
	private final Vector motion;
	private final Player player;
	private final PlayerData data;
	private final long time;
	private final int index;
	private final LivingEntity marker;
	private final ShotRecord record;
	private int ticks = 0;

	EffectTask(Velocity owner, Location target, double x, double y, double z, Player player, PlayerData data, long time, int index, LivingEntity marker, ShotRecord record) {
		this.owner = owner;
		// Cloned because this location is moved in place on every tick.
		this.location = target.clone();
		this.motion = new Vector(x, y, z);
		this.player = player;
		this.data = data;
		this.time = time;
		this.index = index;
		this.marker = marker;
		this.record = record;
	}

	@Override
	public void run() {
		// Once record.active is false the path has already ended and been counted down, so a later
		// run must not count it down again.
		if (!this.record.active) {
			return;
		}
		// data.lastTime holds the time of the newest velocity; a different value means a later
		// path has replaced this one, which then ends without moving.
		boolean replaced = this.data.lastTime != this.time;
		if (!replaced) {
			this.location.add(this.motion);
			// The path moves first, then drag applies: horizontal speed keeps 91% per tick, and
			// vertical speed loses 0.08 to gravity then keeps 98%. For example, a y of 0.4 becomes
			// (0.4 - 0.08) * 0.98 = 0.3136.
			this.motion.setX(this.motion.getX() * 0.91);
			this.motion.setY((this.motion.getY() - 0.08) * 0.98);
			this.motion.setZ(this.motion.getZ() * 0.91);
			if (this.index == 0) {
				// Only path 0 publishes its slowed motion, and as a clone, so later ticks do not
				// change what was published.
				this.data.velocity = this.motion.clone();
			}
			if (this.marker != null) {
				this.marker.teleport(this.location);
			}
		}
		// ticks counts runs from 0, so a path lasts at most 20 runs.
		if (replaced || ++this.ticks >= 20 || this.location.getBlock().getType().isSolid()) {
			this.record.active = false;
			Bukkit.getScheduler().cancelTask(this.record.taskId);
			// Guarded by record.active above, so each path decrements its flagCounts slot exactly
			// once.
			this.data.flagCounts[this.index]--;
			if (this.marker != null) {
				this.marker.remove();
			}
		}
	}
}
