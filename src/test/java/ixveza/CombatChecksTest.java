/*
 * Drives the combat checks with players and mobs in the running world. It covers reach and facing
 * of hits, the hit trace, the level kept in PlayerData, the nearby-entity history, head turns,
 * Accuracy, the test-bot tasks, attack speed scaling and AutoBow. Entity ids follow spawn order,
 * with the first zombie as 2, and the attack and entitymove commands name targets by those ids.
 */
package ixveza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class CombatChecksTest extends ServerTestBase {

	// The player at 0.5 5 0.5 looks along +x (yaw 270); zombie 2 stands within reach in front of her.
	private Player facingZombie(String name, double x) {
		// The zombie stands at y 5 and z 0.5, on the player's line, so its x alone sets how far
		// away it is.
		run("join " + name, "look " + name + " 270 0", "spawn ZOMBIE " + x + " 5 0.5", "tick 10");
		return this.server.getPlayer(name);
	}

	private LivingEntity spawn(String type, double x) {
		// Spawned straight into the world at y 5 and z 0.5. The entity is returned so a test can
		// pass it, or its box, to the checks.
		return (LivingEntity) this.server.world().spawnEntity(new Location(this.server.world(), x, 5, 0.5), EntityType.valueOf(type));
	}

	@Test
	void impossibleHitRaisesOnHitsOutOfReachOrBehindButNotOnALegalHit() {
		facingZombie("ann", 3.2);
		// At x 3.2 the zombie is in front of her and within reach, so there is no flag.
		run("attack ann 2", "tick 2");
		assertEquals(List.of(), this.flags);

		run("look ann 90 0", "attack ann 2", "tick 2"); // the zombie is behind her
		assertEquals(List.of("CombatCheck"), this.flags);

		// The new zombie, id 3, stands at 5.5, past reach.
		run("look ann 270 0", "spawn ZOMBIE 5.5 5 0.5", "tick 4", "attack ann 3", "tick 2"); // in front, out of reach
		assertEquals(List.of("CombatCheck", "CombatCheck"), this.flags);
	}

	@Test
	void theHitTraceTellsOutOfReachFromLookingAwayAndWidensReachInCreative() {
		Player ben = facingZombie("ben", 3.2);
		CombatCheck check = CombatCheck.instance;
		Location eye = ben.getEyeLocation();
		BoundingBox near = CombatCheck.boundingBoxOf(spawn("ZOMBIE", 3.2));
		BoundingBox far = CombatCheck.boundingBoxOf(spawn("ZOMBIE", 5.5));
		Vector ahead = new Vector(1, 0, 0);
		// traceHit gives 0 for a hit, 1 when the look direction misses the box, and 2 when the box
		// is past reach.
		assertEquals(0, check.traceHit(0, ben, near, eye, ahead));
		assertEquals(1, check.traceHit(0, ben, near, eye, new Vector(-1, 0, 0)));
		assertEquals(2, check.traceHit(0, ben, far, eye, ahead));
		ben.setGameMode(GameMode.CREATIVE);
		// Creative widens reach, so the far box now traces as a hit.
		assertEquals(0, check.traceHit(0, ben, far, eye, ahead));
		// the dragon's box is taken as 30 blocks wide
		BoundingBox dragon = CombatCheck.boundingBoxOf(spawn("ENDER_DRAGON", 20));
		// The dragon stands at x 20, and a 30-wide box spans 20 - 15 = 5 to 20 + 15 = 35.
		assertEquals(5.0, dragon.minX, 1e-9);
		assertEquals(35.0, dragon.maxX, 1e-9);
	}

	@Test
	void theLevelRisesOnMissesCancelsLaterHitsAndLowersOnLegalHits() {
		Player cal = facingZombie("cal", 3.2);
		PlayerData data = PlayerData.getData(cal);
		run("spawn ZOMBIE 5.5 5 0.5", "tick 4");
		for (int i = 0; i < 4; i++) {
			run("attack cal 3", "tick 2");
		}
		// placeDistance holds the level: four hits past reach, 1.0 each, give 4.0. tickCount 1
		// marks that the next hit is taken away.
		assertEquals(4.0, data.placeDistance, 1e-9);
		assertEquals(1, data.tickCount); // above 3 a later hit is taken away

		// The next hit, on zombie 2 within reach, is cancelled. It clears the mark and, as a legal
		// hit, lowers the level by 0.32.
		List<String> out = run("attack cal 2", "tick 2");
		assertEquals(1, count(out, "ENTITY_ATTACK damage to ZOMBIE#2 was cancelled"));
		assertEquals(0, data.tickCount);
		assertEquals(4.0 - 0.32, data.placeDistance, 1e-9);

		data.placeDistance = 0.1;
		run("attack cal 2", "tick 2");
		// A legal hit does not take the level below zero: 0.1 - 0.32 ends at 0.
		assertEquals(0.0, data.placeDistance, 1e-9);

		data.placeDistance = 7.5; // past the limit of 8 the level starts again
		data.tickCount = 0;
		// 7.5 + 1 = 8.5 passes 8, so the level goes back to 0.
		run("attack cal 3", "tick 2");
		assertEquals(0.0, data.placeDistance, 1e-9);
	}

	@Test
	void theTargetsLatestBoxesCountForTheHit() {
		run("join dan", "look dan 270 0", "spawn ZOMBIE 5.5 5 0.5", "tick 44");
		Player dan = this.server.getPlayer("dan");
		List history = PlayerData.getData(dan).nearbyEntityHistory;
		// Forty-four ticks leave exactly 20 entries, so the history holds no more than 20 scans.
		assertEquals(20, history.size());
		// The newest scan holds only zombie 2. Its box starts at 5.5 - 0.3 = 5.2, half its 0.6
		// width.
		EntitySnapshot[] last = (EntitySnapshot[]) history.get(19);
		assertEquals(1, last.length);
		assertEquals(2, last[0].getEntityId());
		assertEquals(5.2, last[0].getState().minX, 1e-9);

		// it stood in reach a moment ago (within the last two scans) and has just stepped away
		run("entitymove 2 3.2 5 0.5", "tick 6", "entitymove 2 5.5 5 0.5", "attack dan 2", "tick 2");
		assertEquals(List.of(), this.flags);
	}

	@Test
	void angleTakesEveryAttackToItsCheckExceptAGlidersAndStaysQuiet() {
		Player eve = facingZombie("eve", 3.2);
		PlayerData data = PlayerData.getData(eve);
		long before = data.lastMoveTime;
		// An attack stamps lastMoveTime and adds the attacker to trackedPlayers.
		List<String> out = run("attack eve 2", "tick 1");
		assertTrue(data.lastMoveTime > before);
		assertTrue(PluginMain.trackedPlayers.contains(eve));
		assertEquals(List.of(), this.flags); // what it would measure lies behind an unset key
		assertEquals(0, count(out, "was cancelled"));

		// Lifted to y 9 so she can glide. A gliding attacker's attack does not reach the check, so
		// lastMoveTime is unchanged.
		eve.teleport(new Location(this.server.world(), 0.5, 9, 0.5));
		run("glide eve on");
		assertTrue(eve.isGliding());
		before = data.lastMoveTime;
		run("attack eve 2", "tick 1");
		assertEquals(before, data.lastMoveTime);
	}

	@Test
	void headMoveMarksATurnForOneTickAndALargeOneAlsoAsTracked() {
		run("join bob", "tick 2");
		Player bob = this.server.getPlayer("bob");
		PlayerData data = PlayerData.getData(bob);
		// The three lists a head turn adds the player to, for one tick.
		List<List<Player>> marks = Arrays.asList(PluginMain.cfPlayers, PluginMain.chPlayers, PluginMain.ciPlayers);

		run("look bob 5 0", "tick 1"); // a small turn
		for (List<Player> list : marks) {
			assertTrue(list.contains(bob));
		}
		assertFalse(PluginMain.trackedPlayers.contains(bob));
		// knockback holds a measure of the turn, and a 5 degree turn stays under 0.2.
		assertTrue(data.knockback > 0 && data.knockback < 0.2);

		// One tick later the marks are removed and the value is back to 0.
		run("tick 1");
		for (List<Player> list : marks) {
			assertFalse(list.contains(bob));
		}
		assertEquals(0.0, data.knockback);

		List<String> out = run("look bob 90 0", "tick 1"); // a quarter turn
		// A 90 degree turn goes over 0.2 and also adds bob to trackedPlayers, but sets him back
		// nowhere.
		assertTrue(PluginMain.trackedPlayers.contains(bob));
		assertTrue(data.knockback > 0.2);
		assertEquals(0, count(out, "[teleport bob]"));
		run("tick 1");
		assertFalse(PluginMain.trackedPlayers.contains(bob));
		assertEquals(5, data.knockbackHistory.size());
		assertEquals(List.of(), this.flags);
	}

	@Test
	void accuracyCountsHitsBeyondReachOfSprintingOrSneakingPlayersOnly() {
		// 3.2 blocks from her eyes: beyond this check's reach (3.1), within ImpossibleHit's
		Player fay = facingZombie("fay", 3.7);
		// She is neither sprinting nor sneaking, so hits from two spots are not counted.
		List<String> out = run("attack fay 2", "tick 1", "entitymove 2 3.7 5 0.8", "attack fay 2", "tick 1");
		assertEquals(0, count(out, "was cancelled"));
		assertEquals(List.of(), this.flags);
		assertFalse(PluginMain.pendingBoosts.containsKey("fay"));

		run("sprint fay on", "entitymove 2 3.7 5 0.5", "attack fay 2", "tick 1");
		// The boost is ((distance - 3) * 0.4 + 1) / 1.5. At a distance of 3.5 it would be (0.2 +
		// 1) / 1.5 = 0.8.
		double first = PluginMain.pendingBoosts.get("fay");
		Location zombie = new Location(this.server.world(), 3.7, 5, 0.5);
		assertEquals(((fay.getEyeLocation().distance(zombie) - 3) * 0.4 + 1) / 1.5, first, 1e-9);
		run("attack fay 2", "tick 1"); // the same spot again: not counted
		assertEquals(first, PluginMain.pendingBoosts.get("fay"), 1e-9);
		assertEquals(List.of(), this.flags);
		// A hit from a new spot is counted. It raises the AttackTask flag and clears the pending
		// boost.
		run("entitymove 2 3.7 5 0.8", "attack fay 2", "tick 1");
		assertEquals(List.of("AttackTask"), this.flags);
		assertFalse(PluginMain.pendingBoosts.containsKey("fay"));

		// Zombie 3, at 2.5, is within reach, so hits on it from two spots add nothing.
		run("spawn ZOMBIE 2.5 5 0.5", "attack fay 3", "tick 1", "entitymove 3 2.5 5 0.8", "attack fay 3", "tick 1");
		assertEquals(List.of("AttackTask"), this.flags);

		// sneaking: only beyond 3.8 blocks (zombie 3 is 2.1 away, zombie 4 about 4.5)
		run("sprint fay off", "sneak fay on", "entitymove 3 2.5 5 0.5", "attack fay 3", "tick 1", "spawn ZOMBIE 5 5 0.5");
		// Zombie 4 is hit from 0.5, then 0.8, then 0.5 again. Only the hits beyond 3.8 blocks from
		// distinct spots count, and they bring the second AttackTask flag.
		run("attack fay 4", "tick 1", "entitymove 4 5 5 0.8", "attack fay 4", "tick 1", "entitymove 4 5 5 0.5", "attack fay 4", "tick 1");
		assertEquals(2, this.flags.stream().filter("AttackTask"::equals).count(), this.flags.toString());
		// Quitting takes her off both the sprint list and the sneak list.
		run("quit fay");
		assertFalse(PluginMain.sprintingPlayers.contains(fay) || PluginMain.sneakingPlayers.contains(fay));
	}

	@Test
	void testBotTasksCountAndRemoveTheirMobs() {
		run("join gus");
		Player gus = this.server.getPlayer("gus");
		PluginMain main = PluginMain.instance;
		LivingEntity hit = spawn("VILLAGER", 3);
		// In trackedMobs the mob counts as hit. With no count yet for gus, one run sets it to 1,
		// flags him, and removes and kills the mob.
		PluginMain.trackedMobs.add(hit);
		PluginMain.playerCounts.remove("gus");
		new MobCountTask(main, hit, gus).run();
		assertEquals(1.0, PluginMain.playerCounts.get("gus"));
		assertEquals(List.of("MobCountTask"), this.flags);
		assertFalse(PluginMain.trackedMobs.contains(hit));
		assertTrue(hit.isDead());
		new MobCountTask(main, spawn("VILLAGER", 3), gus).run(); // not hit: counts down
		assertEquals(0.0, PluginMain.playerCounts.get("gus"));
		// At 0, one more count down removes the entry instead of going below zero.
		new MobCountTask(main, spawn("VILLAGER", 3), gus).run();
		assertNull(PluginMain.playerCounts.get("gus"));

		LivingEntity a = spawn("VILLAGER", 4), b = spawn("VILLAGER", 5), c = spawn("VILLAGER", 6);
		PluginMain.playerEntityLists.put("gus", new ArrayList<>(List.of(a)));
		PluginMain.playerEntities.put("gus", b);
		// Kills the mobs in both lists and drops both of gus's entries. It also leaves a cleanup
		// that runs on the next tick.
		new DelayedCleanup(main, new ArrayList<>(List.of(a)), new ArrayList<>(List.of(b)), gus).run();
		assertTrue(a.isDead() && b.isDead());
		assertFalse(PluginMain.playerEntityLists.containsKey("gus") || PluginMain.playerEntities.containsKey("gus"));
		// A list put back after the run is cleared by that next-tick cleanup.
		PluginMain.playerEntityLists.put("gus", new ArrayList<>(List.of(c)));
		run("tick 1"); // the follow-up cleanup
		assertTrue(c.isDead());
		assertFalse(PluginMain.playerEntityLists.containsKey("gus"));

		LivingEntity d = spawn("VILLAGER", 7), e = spawn("VILLAGER", 8);
		PluginMain.pendingEntities.put("gus", d);
		// EntityRemover kills the pending entity for gus and drops the entry, and
		// EntityBroadcastRemover kills every entity in its list.
		new EntityRemover(main, gus).run();
		assertTrue(d.isDead());
		assertFalse(PluginMain.pendingEntities.containsKey("gus"));
		new EntityBroadcastRemover(main, new ArrayList<>(List.of(e))).run();
		assertTrue(e.isDead());
	}

	@Test
	void attackSpeedScalerScalesByTheHeldItemsAttackSpeed() {
		run("join hal");
		Player hal = this.server.getPlayer("hal");
		// With an empty hand these arguments give 1.0, and a held diamond sword, attack speed 1.6,
		// gives 2.2.
		assertEquals(1.0, AttackSpeedScaler.getInstance().getSpeedMultiplier(hal, 0.5, 0.6), 1e-9);
		run("hold hal DIAMOND_SWORD"); // attack speed 1.6
		assertEquals(2.2, AttackSpeedScaler.getInstance().getSpeedMultiplier(hal, 0.5, 0.6), 1e-9);
	}

	// AutoBow: a shot with force (f*f + 2f)/3 takes 20f ticks to draw; sooner after the last shot it is flagged, and
	// past the limit (3) cancelled.
	@Test
	void autoBowFlagsShotsFasterThanABowDrawsAndCancelsThemPastTheLimit() {
		// A full draw needs 20 ticks and a draw of 0.1 needs only a few, so all three shots are
		// legal.
		List<String> legal = run("join ida", "bow ida 1", "tick 20", "bow ida 1", "tick 3", "bow ida 0.1");
		assertEquals(3, count(legal, "ida shoots ARROW"), legal.toString());
		assertEquals(List.of(), this.flags);
		// Four full-force shots 5 ticks apart each draw a flag. The fourth takes the level past 3
		// and is also cancelled.
		List<String> out = run("tick 5", "bow ida 1", "tick 5", "bow ida 1", "tick 5", "bow ida 1", "tick 5", "bow ida 1");
		assertEquals(Collections.nCopies(4, "ProjectileLimiter"), this.flags);
		assertEquals(1, count(out, "ida's EntityShootBowEvent was cancelled"), out.toString());
	}
}
