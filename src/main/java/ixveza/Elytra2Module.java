/*
 * Bounds a gliding player's horizontal travel against up to two overlapping ProjectileStates kept
 * in PlayerData.stateSides. onMove starts the first state and afterwards steps each state with the
 * new location. refreshStates, run again by PlayerActionTask every WINDOW ticks, starts the next
 * state, and onFirework starts a boosted one in place of both. step and releaseState share
 * violations, keyed by player name.
 */
package ixveza;

import java.util.HashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;

/**
 * Elytra2: how far a glide may carry a player. While a player glides, PlayerData.stateSides holds
 * up to two ProjectileStates, each started where the player was. For every tick since its start a
 * state allows the player's speed at that start plus the horizontal part of the look direction it
 * was started with (2.5 times that after a firework), and on top the height given up since. A
 * player who is farther from a state's start is flagged, once per state. Every WINDOW ticks
 * PlayerActionTask drops the older state and starts a new one, so the two overlap; a firework
 * starts a boosted state in place of both. Landing drops both.
 */
public class Elytra2Module extends Module implements Listener {
	public static Elytra2Module instance;
	// ticks between the start of one state and the next
	static final long WINDOW = 20L;
	// blocks a player may be beyond a state's allowance
	static final double TOLERANCE = 2.0;
	// violation level at which the alerts act
	static final double MAX_VL = 5.0;
	// player name -> violation level (Double)
	HashMap violations = new HashMap();

	public Elytra2Module(String name, String configKey) {
		super(name, configKey, name);
		super.register(this);
		instance = this;
	}

	@Override
	public void onDisable() {
		// Only the two event types this module listens to are unregistered.
		PlayerMoveEvent.getHandlerList().unregister(this);
		PlayerInteractEvent.getHandlerList().unregister(this);
	}

	@Override
	public void onPlayer(Player player) {
		this.violations.remove(player.getName());
	}

	@EventHandler
	public void onMove(PlayerMoveEvent e) {
		Player player = e.getPlayer();
		PlayerData data = PlayerData.getData(player);
		// Leaving the glide or becoming exempt clears both slots at once, so the next glide starts
		// from scratch.
		if (!PluginMain.isGliding(player) || isExemptPlayer(player)) {
			releaseState(data, 0);
			releaseState(data, 1);
			return;
		}
		// With slot 0 empty nothing is measured on this move; the new state starts where the
		// player is now.
		if (data.stateSides[0] == null) {
			refreshStates(player, data, false);
			return;
		}
		for (int i = 0; i < 2; i++) {
			ProjectileState state = data.stateSides[i];
			// Skips slot 1 when it holds the same state as slot 0, so no state is stepped twice in
			// one move.
			if (state == null || (i == 1 && state == data.stateSides[0])) {
				continue;
			}
			step(player, state, e.getTo());
		}
	}

	@EventHandler
	public void onFirework(PlayerInteractEvent e) {
		if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) {
			return;
		}
		Player player = e.getPlayer();
		if (e.getItem() == null || !PluginMain.isGliding(player) || isExemptPlayer(player)) {
			return;
		}
		if (BlockType.fromMaterial(e.getItem().getType()).equals(BlockType.FIREWORK_ROCKET)) {
			refreshStates(player, PlayerData.getData(player), true);
		}
	}

	// One tick of a state: the player's place is judged against the state's allowance.
	void step(Player player, ProjectileState state, Location to) {
		// tick and the last two locations advance even after a flag or a world change, so
		// refreshStates can still take a speed from them.
		state.tick++;
		state.prevLocation = state.lastLocation;
		state.lastLocation = to.clone();
		// A state flags at most once, and a different world gives no distance to compare.
		if (state.hit || to.getWorld() != state.startLocation.getWorld()) {
			return;
		}
		double dx = to.getX() - state.startLocation.getX();
		double dz = to.getZ() - state.startLocation.getZ();
		double distance = Math.sqrt(dx * dx + dz * dz);
		double perTick = Math.hypot(state.velocityX, state.velocityZ) + Math.hypot(state.velocity.getX(), state.velocity.getZ());
		// For example, a state with per-tick allowances of 1.0 and 0.5, after 10 ticks and 3
		// blocks lower, allows 10 * 1.5 + 3 + 2 = 20 blocks horizontally from its start.
		double allowed = state.tick * perTick + Math.max(0.0, state.startLocation.getY() - to.getY()) + TOLERANCE;
		if (distance <= allowed) {
			return;
		}
		state.hit = true;
		state.count++;
		// The map is raw, so the stored Double is unboxed by a cast; a name with no entry starts
		// at 0.
		double vl = (Double) this.violations.getOrDefault(player.getName(), 0.0) + 1.0;
		this.violations.put(player.getName(), vl);
		// When logViolation returns true the level is set back to 0, so counting starts over.
		if (this.logger.logViolation(player, this.name, this.name, distance + " > " + allowed, vl, MAX_VL)) {
			this.violations.put(player.getName(), 0.0);
		}
	}

	// Ends the state in the slot; a state that ran without a flag takes a little off the level.
	public void releaseState(PlayerData data, int slot) {
		ProjectileState state = data.stateSides[slot];
		// The slot is cleared before any check, so even a finished or null state leaves it empty.
		data.stateSides[slot] = null;
		// finished makes release happen once per state, so a state released twice eases the level
		// only once.
		if (state == null || state.finished) {
			return;
		}
		state.finished = true;
		if (state.entity != null) {
			state.entity.remove();
		}
		Object old = this.violations.get(data.playerName);
		// A state that never flagged lowers an existing level by 0.25, never below 0; a player
		// with no level gets no entry.
		if (!state.hit && old != null) {
			this.violations.put(data.playerName, Math.max(0.0, (Double) old - 0.25));
		}
	}

	// Starts a state where the player is now, in the first free slot; a boosted one replaces both.
	// A player no longer gliding gets none, which ends the chain of PlayerActionTasks.
	public void refreshStates(Player player, PlayerData data, boolean boosted) {
		if (!player.isOnline() || !PluginMain.isGliding(player)) {
			releaseState(data, 0);
			releaseState(data, 1);
			return;
		}
		Vector speed = player.getVelocity();
		ProjectileState front = data.stateSides[0];
		// When the front state has two recorded locations, the speed is its last measured move;
		// otherwise it is player.getVelocity().
		if (front != null && front.prevLocation != null && front.lastLocation != null) {
			speed = front.lastLocation.toVector().subtract(front.prevLocation.toVector());
		}
		// For a boost, the speed is read before both slots are released, so the new state still
		// gets the last measured move.
		if (boosted) {
			releaseState(data, 0);
			releaseState(data, 1);
		}
		Location location = player.getLocation();
		ProjectileState state = new ProjectileState(this, null, location, speed, location.getDirection(), boosted, data);
		// Slot 0 when free, slot 1 otherwise.
		data.stateSides[data.stateSides[0] == null ? 0 : 1] = state;
		// Each state schedules its own follow-up WINDOW ticks later. The chain goes on until
		// refreshStates finds the player offline or not gliding.
		PluginMain.plugin.getServer().getScheduler().scheduleSyncDelayedTask(PluginMain.plugin, new PlayerActionTask(this, data, state, player), WINDOW);
	}
}
