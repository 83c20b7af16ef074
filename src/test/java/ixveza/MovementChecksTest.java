/*
 * Drives the plug-in's movement checks with console lines on a test server, then asserts three
 * things: which classes raised flags, which moves were set back or cancelled, and what damage
 * followed. The helpers rise, flyUp and fallDown script the usual climbs and falls, and each
 * returns its printed lines so a test can count substrings in them. Flags go into the base class's
 * shared flags list, so tests clear it before starting a new phase. Several checks depend on
 * wall-clock time, because samples are stamped in hundredths of a second and violation levels
 * decay once a second, so the pauses between run calls are part of each test.
 */
package ixveza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class MovementChecksTest extends ServerTestBase {

	// Moves straight up in the air from y=5, 0.42 a tick, to 6.68 (1.68 above the ground).
	List<String> rise(String name, double x) {
		List<String> out = new ArrayList<>();
		for (int i = 1; i <= 4; i++) {
			// A tick before every move puts each step in its own server tick; y runs 5.42, 5.84,
			// 6.26, 6.68, and the client claims air throughout, so none of the climb is said to
			// stand on anything.
			out.addAll(run("tick", "move " + name + " " + x + " " + (5 + 0.42 * i) + " 0.5 air"));
		}
		return out;
	}

	// Flies straight up to y=9, then stops flying there.
	void flyUp(String name, double x) {
		// Flight is on for the one-block climbs, so they are legal, and off once the player is at
		// y=9, so the checks that follow see a non-flying player high in the air.
		run("fly " + name + " on", "move " + name + " " + x + " 6 0.5", "move " + name + " " + x + " 7 0.5",
				"move " + name + " " + x + " 8 0.5", "move " + name + " " + x + " 9 0.5", "fly " + name + " off");
	}

	// Falls from y=9 to the ground, one move a tick, the client saying air or ground.
	List<String> fallDown(String name, double x, String ground) {
		List<String> out = new ArrayList<>();
		// The steps down grow as a fall does: 0.4, 0.8, 1.1 and 1.3 blocks. With ground "ground"
		// the client claims to be on the ground in mid-air, which the NoFall test relies on.
		for (String y : new String[] { "8.6", "7.8", "6.7", "5.4" }) {
			out.addAll(run("tick", "move " + name + " " + x + " " + y + " 0.5 " + ground));
		}
		out.addAll(run("tick", "move " + name + " " + x + " 5 0.5 ground"));
		return out;
	}

	static void noErrors(List<String> out) {
		// "Could not pass event" is Bukkit's message when an event handler throws. On failure the
		// whole output is printed, so the stack trace can be read.
		assertEquals(0, count(out, "exception") + count(out, "Could not pass event"), String.join("\n", out));
	}

	@Test
	void legalWalkJumpAndFallRaiseNothing() {
		List<String> out = run("join al", "tick 5", "walk al 1 0 20", "jump al", "sprint al on", "walk al 1 0 20", "tick 20");
		flyUp("al", 10.5);
		out.addAll(fallDown("al", 10.5, "air"));
		out.addAll(run("tick 40"));
		assertEquals(List.of(), this.flags);
		assertEquals(0, count(out, "[teleport al]") + count(out, "cancelled"), String.join("\n", out));
		// The fall runs from 9 down to 5, which is 4 blocks; vanilla fall damage is the distance
		// less 3, so exactly 1 damage.
		assertEquals(1, count(out, "al takes 1 FALL damage"), String.join("\n", out));
		noErrors(out);
	}

	@Test
	void flightStopsAtItsHiddenGateAndCheckTaskFlagsAHoverSample() {
		run("join fl", "tick 5");
		flyUp("fl", 0.5);
		List<String> out = run("tick 40");
		Player fl = this.server.getPlayer("fl");
		PlayerData data = PlayerData.getData(fl);
		// checkMovement runs every few ticks but its gate (a hidden key) stops it before it records a sample
		assertEquals(List.of(), this.flags);
		// flyUp left fl at 9, so the test builds the samples below by hand.
		assertTrue(data.samples.isEmpty());
		noErrors(out);

		// a sample as checkMovement records it: too recent to judge, it is kept (Flight needs real time)
		TimedSample fresh = new TimedSample(data);
		fresh.value = 11;
		// Sample times are in hundredths of a second. The test never adds the sample to
		// data.samples itself, but it is expected there after the tick.
		fresh.time = System.currentTimeMillis() / 10L;
		fresh.location = fl.getLocation();
		run("tick");
		assertTrue(data.samples.contains(fresh));
		assertEquals(List.of(), this.flags);

		// a flying player's sample is dropped unjudged
		run("fly fl on");
		// Taking away 100 hundredths makes the sample a second old, so only the fly state can
		// explain why it is dropped.
		fresh.time -= 100;
		run("tick", "fly fl off");
		assertFalse(data.samples.contains(fresh));
		assertEquals(List.of(), this.flags);

		// a second-old sample of a player hovering 4 blocks up: flagged, set back and hurt
		TimedSample old = new TimedSample(data);
		old.value = 11;
		// One second old, so it is judged; the player is still at y=9, 4 above the ground at 5.
		old.time = System.currentTimeMillis() / 10L - 100;
		old.location = fl.getLocation();
		out = run("tick");
		assertEquals(List.of("CheckTask"), this.flags);
		assertFalse(data.samples.contains(old));
		assertEquals(1, count(out, "[teleport fl]"), String.join("\n", out));
		assertTrue(fl.getLocation().getY() < 9);
		// The damage matches the 4-block height of the hover.
		assertEquals(1, count(out, "fl takes 4"), String.join("\n", out));

		// a flagged sample taken on the ground: set back one block under it, into the grass, then out onto it
		TimedSample low = new TimedSample(data);
		low.value = 11;
		// The sample is marked as flagged from the start, and its place is on the ground rather
		// than where fl stands.
		low.flag = true;
		low.time = System.currentTimeMillis() / 10L - 100;
		low.location = new Location(this.server.world(), 0.5, 5, 0.5);
		out = run("tick");
		// The net result is y=5, the grass top, even though the set-back first goes one block
		// lower.
		assertEquals(5.0, fl.getLocation().getY(), String.join("\n", out));
	}

	@Test
	void spiderSetsBackAClimbPausesASecondAndFlagsTheSecondAndItsLevelDecays() {
		run("join sp", "join cr", "tick 5", "gamemode cr CREATIVE");
		for (int y = 5; y <= 9; y++) {
			// Two stone walls, at x=2 and x=6, each run from y=5 to 9. Players at x=1.6 and 5.6
			// stand right beside them.
			run("setblock 2 " + y + " 0 STONE", "setblock 6 " + y + " 0 STONE");
		}
		run("move sp 1.6 5 0.5", "move cr 5.6 5 0.5", "tick");
		List<String> out = rise("sp", 1.6);
		assertEquals(1, count(out, "[teleport sp] 1.6 5 0.5"), String.join("\n", out));
		assertFalse(this.flags.contains("MovementListener"));
		// within a second of the set-back the climb is not checked
		out = rise("sp", 1.6);
		assertEquals(0, count(out, "[teleport sp]"), String.join("\n", out));
		// The player is put back on the ground, then 20 ticks pass, one second at 50 ms ticks, so
		// the pause after the set-back is over.
		run("move sp 1.6 5 0.5 ground", "tick 20");
		out = rise("sp", 1.6);
		assertEquals(1, count(out, "[teleport sp] 1.6 5 0.5"), String.join("\n", out));
		assertEquals(1, this.flags.stream().filter("MovementListener"::equals).count(), this.flags.toString());
		// the level drops by the coded 1.0 (its key is blank) each second: the first climb's was gone before the second
		assertEquals(1.0, PluginMain.alerts.violationLevels.get("sp"));
		run("tick 40");
		// 40 more ticks are two decay runs; once the level reaches nothing, the player's key is
		// removed.
		assertFalse(PluginMain.alerts.violationLevels.containsKey("sp"));
		// a creative player climbs unchecked
		this.flags.clear();
		out = rise("cr", 5.6);
		// Two full climbs by the creative player, enough to reach the second detection that
		// flagged sp.
		out.addAll(rise("cr", 5.6));
		assertEquals(0, count(out, "[teleport cr]"), String.join("\n", out));
		assertFalse(this.flags.contains("MovementListener"));
		noErrors(out);
	}

	@Test
	void spiderSetsBackARiseFromHighUpToTheGroundAndHurtsByTheDrop() {
		run("join sh", "tick 5");
		flyUp("sh", 0.5);
		// its last place was 8 up, where the last flying move began: back to the ground under it, 3 blocks down
		List<String> out = run("tick 20", "move sh 0.5 10.5 0.5 air");
		// Rising from 9 to 10.5 with flight off is caught, and the player is set back to the
		// ground at y=5.
		assertEquals(1, count(out, "[teleport sh] 0.5 5 0.5"), String.join("\n", out));
		// The drop from 8 to the ground at 5 is 3 blocks.
		assertEquals(1, count(out, "sh takes 3"), String.join("\n", out));
	}

	@Test
	void noFallStopsAFallWithoutDamageAndFlagsItsRepeats() {
		run("join nf", "join nc", "tick 5", "gamemode nc CREATIVE");
		flyUp("nf", 0.5);
		List<String> out = fallDown("nf", 0.5, "ground");
		// the three steps down after the first and the landing are stopped; of the steps, the first stop only counts
		assertEquals(4, count(out, "nf's PlayerMoveEvent was cancelled: back to 0.5 8.6 0.5"), String.join("\n", out));
		// Two flags from four stops: per the test's own comment, the first stop of the steps is
		// not counted.
		assertEquals(List.of("MoveCheckTask", "MoveCheckTask"), this.flags);
		// each of those reports starts the count of falls again
		assertEquals(0.0, PluginMain.alerts.lastFall.get("nf"));
		// the landing, more than 3 blocks down that the fall distance does not show, flags from its second stop
		this.flags.clear();
		// out keeps the earlier lines, so the expected count below is the 4 earlier cancels plus
		// this landing.
		out.addAll(run("tick", "move nf 0.5 5 0.5 ground"));
		assertEquals(5, count(out, "cancelled: back to 0.5 8.6 0.5"), String.join("\n", out));
		assertEquals(List.of("LandingCheckTask"), this.flags);
		// Every landing was cancelled back to 8.6, so no fall damage is dealt.
		assertEquals(0, count(out, "FALL damage"));
		// a creative player falls as he likes
		this.flags.clear();
		flyUp("nc", 3.5);
		out = fallDown("nc", 3.5, "ground");
		assertEquals(0, count(out, "cancelled"), String.join("\n", out));
		assertEquals(List.of(), this.flags);
		noErrors(out);
	}

	@Test
	void speedFlagsTooFarInTwentyMovesUnlessASpeedEffectAllowsIt() {
		run("join sf", "join se", "tick 5", "effect se SPEED 2 100");
		for (int i = 1; i <= 20; i++) {
			// Each tick moves both players 0.75 blocks, sf toward +x and se toward -x so their
			// paths never cross. After 20 moves each has gone 15 blocks.
			run("tick", "move sf " + (0.5 + 0.75 * i) + " 5 0.5", "move se " + (0.5 - 0.75 * i) + " 5 0.5");
		}
		// 15 blocks in 20 moves: over the 10 a player may walk, within the 16 that speed III allows
		assertEquals(List.of("Checks"), this.flags);
	}

	@Test
	void jumpFlagsARiseOverItsHeightUnlessAJumpEffectOrARiptideOrCreativeAllowsIt() {
		run("join ju", "join je", "join jr", "join jc", "tick 5", "effect je JUMP 1 200", "riptide jr", "gamemode jc CREATIVE",
				"move ju 0.5 5 0.5", "move je 0.5 5 5.5", "move jr 0.5 5 10.5", "move jc 15.5 5 0.5");
		List<String> out = rise("ju", 0.5);
		// A 1.68 rise from flat ground with no effect is flagged once, by MovementCheck2.
		assertEquals(List.of("MovementCheck2"), this.flags);
		// Spider's first detection of the same rise sets back
		assertEquals(1, count(out, "[teleport ju] 0.5 5 0.5"));
		this.flags.clear();
		// Under the jump effect je rises to 7.3, 2.3 blocks up, in three moves without a flag.
		out = run("tick", "move je 0.5 5.52 5.5 air", "tick", "move je 0.5 6.5 5.5 air", "tick", "move je 0.5 7.3 5.5 air");
		// the riptide listener's gate is a hidden enchantment name; below it, a riptide counts a boost tick
		PlayerData.getData(this.server.getPlayer("jr")).riptideBoosts++;
		out.addAll(run("tick", "move jr 0.5 5.52 10.5 air", "tick", "move jr 0.5 6.5 10.5 air", "tick", "move jr 0.5 7.3 10.5 air"));
		out.addAll(rise("jc", 15.5));
		assertEquals(List.of(), this.flags);
		assertEquals(0, count(out, "[teleport"), String.join("\n", out));
		noErrors(out);
	}

	@Test
	void blinkStopsAPositionJumpAndAlertsOnceOnTheNextSecond() {
		run("join bl", "tick 5", "move bl 0.5 5 18.5", "tick 20");
		assertFalse(PluginMain.flaggedPlayers.contains("bl"));
		// A jump from z=18.5 to 40.5, 22 blocks, in one position packet.
		List<String> out = run("move bl 0.5 5 40.5");
		assertEquals(1, count(out, "bl's POSITION packet was cancelled"));
		assertTrue(PluginMain.flaggedPlayers.contains("bl"));
		// The player stays where the last accepted move left him.
		assertEquals(18.5, this.server.getPlayer("bl").getLocation().getZ());
		out = run("tick 20");
		// The console alert follows on the next once-a-second run, after 20 ticks.
		assertEquals(1, count(out, "[console] bl null null"), String.join("\n", out));
		// one alert a blink: the name is taken out a second after it
		out = run("tick 40");
		assertEquals(0, count(out, "[console] bl null null"), String.join("\n", out));
		assertFalse(PluginMain.flaggedPlayers.contains("bl"));
	}

	@Test
	void perTickRecheckSetsBackAPlayerPutUpHigh() {
		run("join re", "tick 5");
		// A teleport does not send a move, so only the per-tick re-check can see the player 6
		// blocks above the ground.
		this.server.getPlayer("re").teleport(new Location(this.server.world(), 0.5, 11, 0.5));
		List<String> out = run("tick 3");
		// no move at all: the re-check each tick hands Spider the player's place
		assertEquals(1, count(out, "[teleport re] 0.5 5 0.5"), String.join("\n", out));
		assertFalse(MovementListener.instance.lastReach);
		noErrors(out);
	}
}
