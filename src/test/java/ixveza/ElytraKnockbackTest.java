/*
 * Drives a scripted test server with text commands (join, glide, move, tick, velocity) and checks
 * what the elytra and knockback checks leave behind: the list of flagging classes, setback
 * teleports in the printed output, and fields of the player's PlayerData. The glide helpers build
 * whole command sequences from a height, a step, a drop and a move count, so each test only picks
 * numbers. PlayerData and the flag list carry over from one run to the next within a test, which
 * is why tests clear flags between phases and compare counters such as ticksAlive across them. The
 * knockback helper schedules a ProximityTask itself, so the check behind Velocity's gate can be
 * judged directly.
 */
package ixveza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class ElytraKnockbackTest extends ServerTestBase {

	// Joins the player and puts it y blocks high over 0.5 0.5, in the air.
	Player inAir(String name, double y) {
		run("join " + name, "tick 2");
		Player player = this.server.getPlayer(name);
		player.teleport(new Location(this.server.world(), 0.5, y, 0.5));
		return player;
	}

	// A glide along +z from y over 0.5 0.5: the first gliding move, then one move a tick of step blocks sinking
	// drop; a firework is used after the second move if asked. The player stays gliding.
	List<String> glide(String name, double y, double step, double drop, int moves, boolean firework) {
		// Copied into an ArrayList because List.of is immutable and the loop appends; the first
		// two commands switch gliding on and make the first gliding move at the start point.
		List<String> lines = new ArrayList<>(List.of("glide " + name + " on", "move " + name + " 0.5 " + y + " 0.5 air"));
		for (int i = 1; i <= moves; i++) {
			lines.add("tick");
			// Move i lands step times i further along z and drop times i lower: with y 8, step 2
			// and drop 0.05, the third move goes to y 7.85, z 6.5.
			lines.add("move " + name + " 0.5 " + (y - drop * i) + " " + (0.5 + step * i) + " air");
			if (firework && i == 2) {
				lines.add("hold " + name + " FIREWORK_ROCKET");
				// The target z is cast to int, so with step 2 the use after the second move aims
				// at z 4 (from 4.5).
				lines.add("use " + name + " 0 4 " + (int) (0.5 + step * i));
			}
		}
		// run takes varargs, so the list is turned into an array of all the commands, run in
		// order.
		return run(lines.toArray(new String[0]));
	}

	// Stops gliding and falls a little; the glide checks end their turn.
	List<String> stopGliding(String name) {
		// The falling move starts from where the glide left the player, keeping its z and x 0.5,
		// so it adds no horizontal distance of its own.
		Location at = this.server.getPlayer(name).getLocation();
		return run("glide " + name + " off", "move " + name + " 0.5 " + (at.getY() - 0.1) + " " + at.getZ() + " air", "tick");
	}

	static long errors(List<String> out) {
		// Matching "xception" catches both "Exception" and "exception" in server lines without a
		// case-insensitive search.
		return out.stream().filter(line -> line.startsWith("[server]") && line.contains("xception")).count();
	}

	// The other movement checks (Spider's climb limit, the 20-blocks-a-second packet limit) would set these
	// glides back before the elytra checks see them; the elytra checks don't read PluginMain's exempt list.
	@Test
	void glidingTooHighIsSetBackAndAlertedEveryTime() {
		PluginMain.exemptPlayers.add("alice");
		inAir("alice", 15);
		// the first gliding move starts the hover limit 3 blocks over where the player is (15 + 3); a move is
		// judged by where the player is during its event (its start), so the move after a high one is set back to 17
		List<String> out = run("glide alice on", "move alice 0.5 14.8 1.5 air", "move alice 0.5 17.9 2.5 air",
				"move alice 0.5 18.5 3.5 air", "move alice 0.5 18.4 4.5 air", "move alice 0.5 18.6 5.5 air", "move alice 0.5 18.5 6.5 air");
		// The limit is 15 + 3 = 18: the moves that begin at 14.8 and 17.9 pass, and two of the
		// later moves that begin above 18 are flagged, each with its own setback.
		assertEquals(List.of("ElytraBoostListener", "ElytraBoostListener"), this.flags);
		assertEquals(2, count(out, "[teleport alice] 0.5 17 "));
		assertEquals(2.0, PlayerData.getData(this.server.getPlayer("alice")).predictedX);
	}

	@Test
	void glidingTooFarAlertsCountsAndSetsBackTheSecondTime() {
		PluginMain.exemptPlayers.add("bob");
		Player bob = inAir("bob", 8);
		PlayerData data = PlayerData.getData(bob);
		// Twelve moves of 2 blocks a tick cover 24 blocks along z while sinking only 0.6 in all,
		// ending at y 7.4.
		List<String> out = glide("bob", 8, 2.0, 0.05, 12, false);
		out.addAll(stopGliding("bob"));
		// Elytra2 once for the state it started with, GlideCheckTask once the glide is over: 24 blocks
		assertEquals(List.of("Elytra2Module", "GlideCheckTask"), this.flags);
		// ticksAlive counts the too-far glides: one after this glide, two after the next, and only
		// that second one is set back.
		assertEquals(1, data.ticksAlive);
		assertEquals(0, count(out, "[teleport bob]"));
		assertFalse(data.exempt);

		this.flags.clear();
		// Put back at the start so the second glide repeats exactly the same path and numbers.
		bob.teleport(new Location(this.server.world(), 0.5, 8, 0.5));
		out = glide("bob", 8, 2.0, 0.05, 12, false);
		out.addAll(stopGliding("bob"));
		assertEquals(List.of("Elytra2Module", "GlideCheckTask"), this.flags);
		assertEquals(2, data.ticksAlive);
		assertEquals(1, count(out, "[teleport bob] 0.5 8 0.5"));
		assertEquals(0, errors(out));
	}

	@Test
	void aFireworkRaisesTheAllowance() {
		PluginMain.exemptPlayers.add("carl");
		inAir("carl", 8);
		// The same 24-block glide, with the rocket used after the second move at z 4.5.
		List<String> out = glide("carl", 8, 2.0, 0.05, 12, true);
		// and the hover limit: 3 blocks over the start would be too high without the firework
		out.addAll(run("move carl 0.5 12.5 25 air", "move carl 0.5 12.4 25.5 air"));
		out.addAll(stopGliding("carl"));
		assertEquals(List.of(), this.flags);
		assertEquals(0, count(out, "[teleport carl]"));
		assertEquals(0, errors(out));
	}

	@Test
	void legalGlidingRaisesNothing() {
		// Not added to PluginMain's exempt list, so every movement check sees this glide, not only
		// the elytra ones.
		Player dave = inAir("dave", 17);
		PlayerData data = PlayerData.getData(dave);
		// 45 ticks at 0.9 blocks a tick sinking 0.25: Elytra2's PlayerActionTask starts a new state every 20 ticks
		List<String> out = glide("dave", 17, 0.9, 0.25, 45, false);
		// Both sides are filled while gliding; the asserts after landing show that landing clears
		// them.
		assertTrue(data.stateSides[0] != null && data.stateSides[1] != null);
		out.addAll(run("move dave 0.5 5 41.5 ground", "walk dave 0 1 3"));
		assertTrue(count(out, "dave lands and stops gliding") == 1);
		assertEquals(List.of(), this.flags);
		assertEquals(0, count(out, "[teleport dave]"));
		assertEquals(0, errors(out));
		assertNull(data.stateSides[0]);
		assertNull(data.stateSides[1]);
		assertFalse(data.exempt);
		// A legal glide leaves ticksAlive at 0, unlike the too-far glides that raise it.
		assertEquals(0, data.ticksAlive);
	}

	// The riptide enchantment's name is a hidden string: the boost is never granted. What runs stays quiet.
	@Test
	void aRiptideGrantsNothingWhileItsNameIsBlank() {
		run("join erin", "tick 2");
		// Twenty-five ticks after the riptide, no boost was counted and no velocity alert entry
		// was made.
		List<String> out = run("riptide erin", "tick 25");
		assertTrue(count(out, "erin riptides (level 3)") == 1);
		assertEquals(0, errors(out));
		assertEquals(0, PlayerData.getData(this.server.getPlayer("erin")).riptideBoosts);
		assertFalse(PluginMain.alerts.velocities.containsKey("erin"));
	}

	// PlayerCheckTask2, half a second after a velocity. Its keys are blank: the limit is 0, the reset value 0.
	@Test
	void noKnockbackAfterAVelocityCountsUpAndIsPunishedPastTheLimit() {
		run("join frank", "tick 2");
		Player frank = this.server.getPlayer("frank");
		PlayerData data = PlayerData.getData(frank);
		// Twelve ticks is past the half second (ten ticks) after which PlayerCheckTask2 judges;
		// the player never moves, so the velocity counts as not taken.
		List<String> out = run("velocity frank 0.5 0.3 0", "tick 12");
		assertEquals(1.0, PluginMain.knockbackLevels.get("frank"));
		// Velocity.onVelocity stops at its hidden key: no ProximityTask, no window; the predicted path runs
		assertTrue(data.windows.isEmpty());
		assertTrue(data.velocity.getX() > 0.0 && data.flagCounts[0] == 0);
		out.addAll(run("velocity frank 0.5 0.3 0", "tick 12"));
		// The first velocity counts the level up from nothing to 1.0; the second, with the level
		// already above the limit 0, leaves it at the reset value 0.0, and no flag is recorded.
		assertEquals(0.0, PluginMain.knockbackLevels.get("frank"));
		assertEquals(List.of(), this.flags);
		assertEquals(0, errors(out));
	}

	@Test
	void movingWithTheVelocityOrSprintingIsNotCountedUp() {
		run("join gina", "tick 2", "velocity gina 0.5 0.3 0", "tick 12");
		assertEquals(1.0, PluginMain.knockbackLevels.get("gina"));
		// counted down by a hidden amount (0): neither counted up nor punished
		List<String> out = run("velocity gina 0.5 0.3 0", "walk gina 1 0 5", "tick 7");
		assertEquals(1.0, PluginMain.knockbackLevels.get("gina"));
		// Sprinting while the velocity arrives also leaves the level unchanged.
		out.addAll(run("sprint gina on", "velocity gina 0.5 0.3 0", "tick 12"));
		assertEquals(1.0, PluginMain.knockbackLevels.get("gina"));
		assertEquals(0, errors(out));
	}

	// Below Velocity's gate: the task it would schedule, made as Velocity.onVelocity makes it (with its keys
	// blank: allowance 1.0, no wait), judges the player.
	ShotRecord knockback(Player player, Vector vec) throws InterruptedException {
		// The horizontal direction is the vector with y zeroed and normalized, (1, 0, 0) for (0.6,
		// 0.2, 0), and the expected distance is |x| + |z| = 0.6; the task runs every tick from the
		// next one, and its id is kept in the record.
		Velocity velocity = (Velocity) Module.getModule(CheatType.Knockback);
		PlayerData data = PlayerData.getData(player);
		ShotRecord record = new ShotRecord(true);
		record.taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(PluginMain.plugin,
				new ProximityTask(velocity, player, velocity.logger.currentTick(), record, data, new Window(data), player.getLocation(), vec,
						vec.clone().setY(0).normalize(), 1.0, Math.abs(vec.getX()) + Math.abs(vec.getZ()), System.currentTimeMillis(), 0,
						player.getLocation()), 1, 1);
		// Lets the clock move at least two milliseconds past the time handed to the task.
		Thread.sleep(2);
		return record;
	}

	@Test
	void knockbackCheckBelowTheGate() throws InterruptedException {
		run("join hank", "tick 2");
		Player hank = this.server.getPlayer("hank");
		Velocity velocity = (Velocity) Module.getModule(CheatType.Knockback);
		PlayerData data = PlayerData.getData(hank);
		Vector vec = new Vector(0.6, 0.2, 0.0);
		// no knockback taken: counted and flagged; the third time set back along the knockback (0.5 + 0.6)
		List<String> out = new ArrayList<>();
		// Three knockbacks in a row with the player standing still, two ticks each for the task to
		// judge.
		for (int i = 0; i < 3; i++) {
			knockback(hank, vec);
			out.addAll(run("tick 2"));
		}
		assertEquals(List.of("ProximityTask", "ProximityTask", "ProximityTask"), this.flags);
		assertEquals(3.0, velocity.trackedPlayers.get("hank"));
		// The third setback moves the player along the push from 0.5 to 1.1 on x, at his height of
		// 5.
		assertEquals(1, count(out, "[teleport hank] 1.1 5 0.5"));
		assertTrue(data.windows.isEmpty());

		// moving with it: not counted up (counted down by a hidden amount, 0)
		run("tick 25");
		this.flags.clear();
		ShotRecord record = knockback(hank, vec);
		// From the setback point 1.1 the move to 2.2 goes a further 1.1 along +x, more than the
		// 0.6 expected, so record.moved is set.
		run("move hank 2.2 5 0.5", "tick 2");
		assertTrue(record.moved);
		assertEquals(3.0, velocity.trackedPlayers.get("hank"));

		// a velocity the other way before the task judges (PacketVelocityListener fills the window) ends it
		record = knockback(hank, vec);
		// An opposite velocity before judging ends the task: record.moved stays false, nothing is
		// flagged and the count stays at 3.0.
		out = run("velocity hank -0.6 0.2 0", "tick 2");
		assertFalse(record.moved);
		assertEquals(List.of(), this.flags);
		assertEquals(3.0, velocity.trackedPlayers.get("hank"));
		assertTrue(data.windows.isEmpty());
		assertEquals(0, errors(out));
	}
}
