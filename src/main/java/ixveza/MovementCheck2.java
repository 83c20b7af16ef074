/*
 * Flags a rise above the last non-rising point when it exceeds a limit raised by the jump effect.
 * A per-name level grows with each flag until the player quits. PlayerData.lastGround moves on
 * every non-rising move, every exemption and every flag.
 */
package ixveza;

import java.util.HashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Jump: how high one jump may carry a player. A jump starts where the player last did not go up
 * (PlayerData.lastGround); while he goes on rising, he may get HEIGHT above that point, and 1.1
 * more per level of a jump effect, as the Spider check allows. Higher, the check is flagged and
 * the count starts again from there. In a liquid, on a climbable or in cobweb, and for a while
 * after a set-back or a riptide, the rise is not counted.
 */
public class MovementCheck2 extends Module implements Listener {
	public static MovementCheck2 instance;
	// blocks a jump may rise without a jump effect
	static final double HEIGHT = 1.3;
	// the limit the violation level is reported against
	static final double MAX_VL = 2.0;
	// player name -> violation level (Double)
	HashMap violations = new HashMap();

	public MovementCheck2(String name, String configKey) {
		super(name, configKey, name);
		super.register(this);
		instance = this;
	}

	@Override
	public void onDisable() {
		PlayerMoveEvent.getHandlerList().unregister(this);
	}

	@Override
	public void onPlayer(Player player) {
		this.violations.remove(player.getName());
	}

	@EventHandler
	public void onPlayerMove(PlayerMoveEvent event) {
		Player player = event.getPlayer();
		PlayerData data = PlayerData.getData(player);
		Location to = event.getTo();
		// Any move that does not rise, or any exemption, sets the jump base to the end of the
		// move. A first move with lastGround null only sets the base.
		if (to.getY() <= event.getFrom().getY() || data.lastGround == null || this.isExemptPlayer(player)
				|| player.isFlying() || this.logger.hasBypass(player) || this.logger.shouldIgnore(player) || this.logger.isExcluded(player)
				|| this.logger.isIgnored(player, true)) {
			data.lastGround = to.clone();
			return;
		}
		double allowed = HEIGHT;
		for (PotionEffect effect : player.getActivePotionEffects()) {
			if (effect.getType().equals(PotionEffectType.JUMP)) {
				// The amplifier is zero-based, so Jump Boost I (amplifier 0) adds 1.1 and Jump
				// Boost II adds 2.2, giving limits of 2.4 and 3.5.
				allowed += 1.1 * (effect.getAmplifier() + 1);
			}
		}
		double rise = to.getY() - data.lastGround.getY();
		// isExempt only skips the flag; lastGround is not moved, so the rise keeps counting from
		// the same base.
		if (rise <= allowed || this.logger.isExempt(player)) {
			return;
		}
		// The level rises by one per flag and is never lowered here; onPlayer clears it when the
		// player quits.
		double level = 1.0;
		if (this.violations.containsKey(player.getName())) {
			level += (Double) this.violations.get(player.getName());
		}
		this.violations.put(player.getName(), level);
		// The rise is shown rounded to two decimals; for example, 1.4567 shows as 1.46.
		this.logger.logViolation(player, this.name, String.valueOf(Math.round(rise * 100.0) / 100.0),
				String.valueOf(allowed), level, MAX_VL);
		// The base moves to the flagged point, so a further rise is measured from there rather
		// than flagging again at once.
		data.lastGround = to.clone();
	}
}
