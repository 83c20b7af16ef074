/*
 * Reports a set of combat and skill plugins as present, then checks that each integration exempts
 * the player from movement checks for the right span, read from PluginMain.recentlyActive or
 * PlayerData.shotCount. highMove makes a 2-block rise the Jump check flags, so whether
 * MovementCheck2 shows up in the flags tells whether the exemption held. The digging test does the
 * same for the dig check through DelayedActionTask and cancelled BLOCK_DIG packets.
 */
package ixveza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class IntegrationsTest extends ServerTestBase {

	@Override
	String[] present() {
		// Overrides the base's list of plugins to report as installed, so their integration hooks
		// are set up at start.
		return new String[] { "CrackShot", "QualityArmory", "MagicSpells", "Magic", "Heroes", "mcMMO" };
	}

	// Back on the ground, then 2 blocks up in one move: past what the Jump check (MovementCheck2) allows.
	private void highMove(String name) {
		// The move to y 5 puts the player back on the ground before the jump of 2 blocks to y 7 in
		// the air.
		run("tick", "move " + name + " 0.5 5 0.5", "tick", "move " + name + " 0.5 7 0.5 air");
	}

	private String spawn(String line) {
		String out = run(line).get(1);
		// The id is the word after "entity id " (10 characters), up to the next space, on the
		// second printed line.
		return out.substring(out.indexOf("entity id ") + 10).split(" ")[0];
	}

	private boolean exempt(String name) {
		return PluginMain.recentlyActive.contains(name);
	}

	@Test
	void spellsAndSkillsExemptThePlayerForTwoSeconds() {
		// A walk and a normal jump raise nothing: the baseline before the high move is flagged.
		run("join sa", "tick 5", "walk sa 1 0 10", "jump sa", "tick 20");
		assertEquals(List.of(), this.flags);
		highMove("sa");
		assertTrue(this.flags.contains("MovementCheck2"));
		String zombie = spawn("spawn ZOMBIE 3 5 3");
		for (String line : new String[] { "magicspells cast sa bolt", "magicspells target sa " + zombie + " bolt",
				"magicspells targetloc sa 3 5 3 bolt", "magic cast sa blink", "heroes skill sa jump" }) {
			// Twenty ticks between triggers let the previous exemption end; each one holds through
			// 39 more ticks and is gone on the 40th, two seconds at 20 ticks a second.
			run("tick 20", line);
			assertTrue(exempt("sa"), line);
			run("tick 39");
			assertTrue(exempt("sa"), line);
			run("tick");
			assertFalse(exempt("sa"), line);
		}
		// the check spares the exempt player, and checks him again once the exemption ends
		run("tick 20", "heroes skill sa jump");
		this.flags.clear();
		highMove("sa");
		assertEquals(List.of(), this.flags);
		run("tick 40");
		highMove("sa");
		assertTrue(this.flags.contains("MovementCheck2"));
	}

	// The exemption lasts 40 ticks at the measured ticks per second: 4 ticks in a second give 4.5, so 9 ticks;
	// the checks' factor and the lag count follow the same measure.
	@Test
	void spellExemptionsFollowTheMeasuredTickRate() throws InterruptedException {
		run("join tr", "tick");
		nextSecond();
		run("tick");
		PluginMain.measuredTps = 0.0;
		run("tick 4");
		nextSecond();
		// Forty ticks scaled by the measured rate: 40 × 4.5 / 20 = 9, so the exemption still holds
		// after eight ticks and ends on the ninth.
		run("tick", "magic cast tr blink", "tick 8");
		assertTrue(exempt("tr"));
		run("tick");
		assertFalse(exempt("tr"));
		assertEquals(4.5 / 20.0, PluginMain.averageTps);
		assertEquals(15, PluginMain.lagTicks);
	}

	@Test
	void crackShotExemptsUntilTheNextTick() {
		run("join cs", "tick 5");
		String zombie = spawn("spawn ZOMBIE 2 5 0.5");
		run("tick 20");
		// the time is read from a hidden key, so it is 0 ticks: the exemption ends with the next tick
		run("crackshot shoot cs rifle");
		assertTrue(exempt("cs"));
		// The high move right after the shot passes while the exemption lasts.
		run("move cs 0.5 5 0.5", "move cs 0.5 7 0.5 air");
		assertEquals(List.of(), this.flags);
		run("tick");
		assertFalse(exempt("cs"));
		run("tick 20", "move cs 0.5 5 0.5", "move cs 0.5 7 0.5 air");
		assertTrue(this.flags.contains("MovementCheck2"));
		// Damage dealt with the weapon exempts the same way as a shot.
		run("tick 20", "crackshot damage cs " + zombie + " rifle 4");
		assertTrue(exempt("cs"));
		run("tick");
		assertFalse(exempt("cs"));
	}

	@Test
	void qualityArmoryShotsExemptForFiveTicks() {
		run("join qa", "tick 5");
		PlayerData data = PlayerData.getData(this.server.getPlayer("qa"));
		// Two shots count 2; the count holds through four ticks, during which the high move
		// passes, and drops to 0 on the fifth.
		run("qa shoot qa pistol", "qa shoot qa pistol");
		assertEquals(2, data.shotCount);
		run("move qa 0.5 5 0.5", "move qa 0.5 7 0.5 air", "tick 4");
		assertEquals(List.of(), this.flags);
		assertEquals(2, data.shotCount);
		run("tick");
		assertEquals(0, data.shotCount);
		highMove("qa");
		assertTrue(this.flags.contains("MovementCheck2"));
	}

	@Test
	void mcMMOAbilitiesExemptFromTheDigCheck() {
		run("join mc", "tick 5");
		// Starting and stopping a dig on the same block passes; stopping on another block (3
		// instead of 2) gets the packet cancelled and a DelayedActionTask flag.
		List<String> out = run("dig mc start 2 4 0", "dig mc stop 2 4 0", "tick 5");
		assertEquals(0, count(out, "cancelled"));
		out = run("dig mc start 2 4 0", "dig mc stop 3 4 0", "tick 5");
		assertEquals(1, count(out, "BLOCK_DIG packet was cancelled"));
		assertEquals(List.of("DelayedActionTask"), this.flags);
		this.flags.clear();
		// With the mining ability on, the same mismatched dig is neither cancelled nor flagged;
		// switching it off brings both back.
		out = run("mcmmo mc SUPER_BREAKER on", "dig mc start 2 4 0", "dig mc stop 3 4 0", "tick 5");
		assertEquals(0, count(out, "cancelled"));
		assertEquals(List.of(), this.flags);
		out = run("mcmmo mc SUPER_BREAKER off", "dig mc start 2 4 0", "dig mc stop 3 4 0", "tick 5");
		assertEquals(1, count(out, "BLOCK_DIG packet was cancelled"));
		assertEquals(List.of("DelayedActionTask"), this.flags);
	}

}
