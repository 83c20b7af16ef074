/*
 * Runs on every PlayerMoveEvent. Exempt, flying, gliding and riding players are skipped before any
 * counting, so their moves never enter the sample. Otherwise the horizontal step is added to the
 * player's first MotionSample, and once WINDOW moves have been counted the sum is judged against
 * the limit scaled by the speed effect. The window then restarts. The static mode, primary and
 * secondary values are only returned by their getters.
 */
package ixveza;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Speed. Each player has one MotionSample (PlayerData.motionSamples) that adds up the horizontal
 * distance of his moves. Every WINDOW moves the sum is compared with what a player may cover in
 * that many moves (LIMIT, and a fifth more per level of a speed effect); beyond it the sample
 * counts a hit and the check is flagged, within it a former hit is forgiven. A riptide takes its
 * boost off the sum (RiptideListener), so the boost is not counted; what the player has not used
 * of it yet stays in the sum for the next moves.
 */
public class Checks extends Module implements Listener {
	public static Checks instance;
	// moves a sample adds up before it is judged
	static final int WINDOW = 20;
	// blocks a player may cover in WINDOW moves without a speed effect
	static final double LIMIT = 10.0;
	// the limit the violation level is reported against
	static final double MAX_VL = 3.0;

	// guards: each holds one value for the whole run
	private static int mode = 1;
	private static int primary = 1;
	private static int secondary = 0;

	public Checks(String name, String configKey) {
		super(name, configKey, name);
		super.register(this);
		instance = this;
	}

	@Override
	public void onDisable() {
		// Only this listener's move handler is removed; other events it may be registered for are
		// left alone.
		PlayerMoveEvent.getHandlerList().unregister(this);
	}

	@EventHandler
	public void onPlayerMove(PlayerMoveEvent event) {
		Player player = event.getPlayer();
		if (this.isExemptPlayer(player) || player.isFlying() || this.logger.shouldIgnore(player)) {
			return;
		}
		PlayerData data = PlayerData.getData(player);
		MotionSample sample;
		if (data.motionSamples.isEmpty()) {
			sample = new MotionSample(data);
		} else {
			// Only the first sample in the list is used; any later samples are never read.
			sample = (MotionSample) data.motionSamples.get(0);
		}
		Location from = event.getFrom();
		Location to = event.getTo();
		sample.deltaX = to.getX() - from.getX();
		sample.deltaY = to.getY() - from.getY();
		sample.deltaZ = to.getZ() - from.getZ();
		// Only the X and Z change counts; deltaY is stored but does not add to the distance.
		double moved = Math.sqrt(sample.deltaX * sample.deltaX + sample.deltaZ * sample.deltaZ);
		sample.distance += moved;
		sample.speed += moved;
		sample.ticks++;
		if (sample.ticks < WINDOW) {
			return;
		}
		double limit = LIMIT;
		for (PotionEffect effect : player.getActivePotionEffects()) {
			if (effect.getType().equals(PotionEffectType.SPEED)) {
				// Example: Speed II has amplifier 1, so the limit becomes 10 × (1 + 0.2 × 2) = 14
				// blocks per window.
				limit *= 1.0 + 0.2 * (effect.getAmplifier() + 1);
			}
		}
		// The logger's exemption is tested only at judgement time, so moves made while exempt
		// still count towards the sum.
		if (sample.speed > limit && !this.logger.isExempt(player)) {
			sample.hits++;
			// The hit count is passed as the violation level, the rounded distance as the type and
			// the limit as the info. Example: a distance of 10.456 is shown as 10.46.
			this.logger.logViolation(player, this.name, String.valueOf(Math.round(sample.distance * 100.0) / 100.0),
					String.valueOf(limit), sample.hits, MAX_VL);
		} else if (sample.hits > 0) {
			// A clean window lowers the count by one and never takes it below zero.
			sample.hits--;
		}
		// what is left of a riptide's boost carries over to the next moves
		sample.speed = Math.min(sample.speed, 0);
		// Before this line speed is clamped to at most zero. A positive sum is dropped, but a
		// negative one stays. Example: after a riptide leaves speed at −3, the next window needs
		// more than 13 blocks to go over a limit of 10.
		sample.distance = 0;
		sample.ticks = 0;
	}

	public static int getMode() {
		return mode;
	}

	public static int primaryState() {
		return primary;
	}

	public static int secondaryState() {
		return secondary;
	}
}
