/*
 * Drives the block, interaction, item and network checks through the server's text commands.
 * Results are read from three places: the server output, the flags list, and fields of PlayerData
 * and the modules. Several checks keep their levels and counters in PlayerData fields such as
 * fallDistance, effectStrength, blockCount and clickTimes, so the assertions read those fields
 * directly. mcMMO is reported present so that the Super Breaker let-through can be driven.
 */
package ixveza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.StandInProtocolManager;
import com.comphenix.protocol.events.PacketContainer;

class BlockNetworkTest extends ServerTestBase {
	@Override
	String[] present() {
		return new String[] { "mcMMO" };
	}

	/**
	 * Counts the flags raised under the given source name. The list holds one entry per flag, so
	 * repeated flags are all counted.
	 */
	long flagged(String by) {
		return this.flags.stream().filter(by::equals).count();
	}

	/**
	 * Fails when a server log line reports an exception or a "Could not" message. Matching
	 * "xception" catches both the capitalised and the lower-case form.
	 */
	static void noErrors(List<String> out) {
		assertFalse(out.stream().anyMatch(l -> l.startsWith("[server]") && (l.contains("xception") || l.contains("Could not"))),
				out.toString());
	}

	// BreakSpeed: a break must finish the dig started on the same block. A stop with no start, on another block, or
	// after an abort is cancelled (the block stays) and flagged a tick later; the level counts these net of the
	// packets in order. A player with mcMMO's Super Breaker on is let through.
	@Test
	void breakSpeedFlagsABreakThatDoesNotFinishItsDig() {
		run("join dan");
		PlayerData data = PlayerData.getData(this.server.getPlayer("dan"));
		// A start and a break on the same block is the legal case. The grass breaks, and two ticks
		// later there is still no flag.
		List<String> legal = run("dig dan start 1 4 0", "break dan 1 4 0", "tick 2");
		assertTrue(count(legal, "dan broke GRASS") == 1, legal.toString());
		assertEquals(0, flagged("DelayedActionTask"));

		// A break with no start is cancelled at once, so the block is still GRASS_BLOCK. The flag
		// only arrives with the next tick.
		List<String> noStart = run("break dan 2 4 0");
		assertEquals(0, flagged("DelayedActionTask"));
		assertEquals(Material.GRASS_BLOCK, this.server.world().getBlockAt(2, 4, 0).getType(), noStart.toString());
		run("tick 1");
		assertEquals(1, flagged("DelayedActionTask"));
		// Two more bad breaks follow. One hits 2 4 0 while the dig was started on 3 4 0; the other
		// hits 3 4 0 after its dig was aborted. The flag total reaches 3.
		run("dig dan start 3 4 0", "break dan 2 4 0", "dig dan start 3 4 0", "dig dan abort 3 4 0", "break dan 3 4 0", "tick 1");
		assertEquals(3, flagged("DelayedActionTask"));
		// After the three flagged breaks and the start packets sent between them, the level stands
		// at 1.0. The legal pair that follows brings it to 0 without a flag.
		assertEquals(1.0, data.fallDistance);
		run("dig dan start 3 4 0", "break dan 3 4 0", "tick 1");
		assertEquals(3, flagged("DelayedActionTask"));
		assertEquals(0.0, data.fallDistance);

		// With Super Breaker on, a break with no dig start breaks the block and adds no flag.
		List<String> ability = run("mcmmo dan SUPER_BREAKER on", "break dan 4 4 0", "tick 1");
		assertEquals(3, flagged("DelayedActionTask"));
		assertTrue(count(ability, "dan broke GRASS") == 1, ability.toString());
		noErrors(ability);
	}

	// FastPlace: its switch is a hidden key (read as false), so placing fast and towering are not judged: every block
	// stays and nothing is counted; the place is still recorded for the other checks, and the once-a-second task
	// (OwnerUpdateTask) stops at its own switch without an error.
	@Test
	void fastPlaceRecordsThePlaceButItsSwitchIsOff() {
		run("join fay");
		Player fay = this.server.getPlayer("fay");
		// Eight places in a single run: three-high columns at x 1 and at z 1, plus two single
		// blocks. Forty ticks then let the once-a-second task run twice.
		List<String> out = run("place fay 1 5 0 DIRT", "place fay 1 6 0 DIRT", "place fay 1 7 0 DIRT", "place fay -1 5 0 DIRT",
				"place fay 0 5 -1 DIRT", "place fay 0 5 1 DIRT", "place fay 0 6 1 DIRT", "place fay 0 7 1 DIRT", "tick 40");
		assertEquals(8, count(out, "fay placed DIRT"), out.toString());
		// lastPlacedBlock keeps only the player's latest place, the block at 0 7 1.
		assertEquals(this.server.world().getBlockAt(0, 7, 1).getLocation(), PluginMain.alerts.lastPlacedBlock.get(fay));
		BlockPlaceListener fastPlace = (BlockPlaceListener) Module.getModule(CheatType.FastPlace);
		// The module's per-player place counts and levels stay empty while its switch is off.
		assertTrue(fastPlace.placeCounts.isEmpty() && fastPlace.violationLevels.isEmpty());
		assertTrue(this.flags.isEmpty(), this.flags.toString());
		noErrors(out);
	}

	// UnlikelyInteract: a click on a block seen through open air passes; one on a block behind a wall is cancelled and
	// raises the level by one, a seen click takes one off, and each unseen click is reported with the level.
	@Test
	void unlikelyInteractCancelsAClickOnABlockBehindAWall() {
		// The player stands at 0.5 5 0.5. Stone at 4 5 0 sits behind a wall at x 3 that runs from
		// y 5 to y 7. The block 0 4 0 is the ground under the player, and 3 6 0 is the face of the
		// wall in view.
		run("join una", "setblock 4 5 0 STONE", "setblock 3 5 0 STONE", "setblock 3 6 0 STONE", "setblock 3 7 0 STONE");
		PlayerData data = PlayerData.getData(this.server.getPlayer("una"));
		List<String> seen = run("use una 0 4 0", "use una 3 6 0");
		assertEquals(0, count(seen, "cancelled"), seen.toString());
		List<String> hidden = run("use una 4 5 0");
		assertEquals(1, count(hidden, "una's PlayerInteractEvent was cancelled"), hidden.toString());
		// effectStrength holds this check's level: one unseen click gives 1.0, and the seen click
		// after it brings it back to 0.
		assertEquals(1.0, data.effectStrength);
		run("use una 0 4 0");
		assertEquals(0.0, data.effectStrength);
		// Eight unseen clicks starting from 0 give 8.0. Together with the earlier one, that makes
		// nine reports under MovementMonitor.
		for (int i = 0; i < 8; i++) {
			run("use una 4 5 0");
		}
		assertEquals(8.0, data.effectStrength);
		assertEquals(9, flagged("MovementMonitor"), this.flags.toString());
	}

	// Ghosthand: a break of a block whose faces turned to the eyes are all behind solid blocks is cancelled and flagged;
	// one in sight breaks.
	@Test
	void ghosthandCancelsABreakThroughTheGround() {
		// 1 4 0 is the top grass beside the player. 2 2 0 is stone two layers down, covered by the
		// ground above it and around it.
		List<String> out = run("join gil", "dig gil start 1 4 0", "break gil 1 4 0", "dig gil start 2 2 0", "break gil 2 2 0");
		assertEquals(1, count(out, "gil broke GRASS_BLOCK"), out.toString());
		assertEquals(1, count(out, "gil's BlockBreakEvent was cancelled: the STONE stays"), out.toString());
		assertEquals(List.of("Ghosthand"), this.flags);
	}

	// IllegalItem: from the creative inventory, an enchantment over level 100 or a splash potion over level 2 is
	// taken away (the cursor becomes air) and the console and staff are told (Alerts.send, not a flag); a legal item
	// stays.
	@Test
	void illegalItemTakesAnImpossibleCreativeItem() {
		run("join ivy", "gamemode ivy CREATIVE");
		// Sharpness 5 is within 100, so the sword stays in hand.
		List<String> legal = run("creative ivy DIAMOND_SWORD DAMAGE_ALL 5");
		assertEquals(1, count(legal, "ivy holds ItemStack{DIAMOND_SWORD"), legal.toString());
		// Level 1000 is over 100. The held item becomes air, and the console gets one line.
		List<String> illegal = run("creative ivy DIAMOND_SWORD DAMAGE_ALL 1000");
		assertEquals(1, count(illegal, "ivy holds ItemStack{AIR"), illegal.toString());
		assertEquals(1, count(illegal, "[console] ivy"), illegal.toString());

		Player ivy = this.server.getPlayer("ivy");
		ItemStack potion = new ItemStack(Material.SPLASH_POTION);
		PotionMeta meta = (PotionMeta) potion.getItemMeta();
		// Amplifier 1 is potion level 2, the highest allowed, so the cursor keeps the splash
		// potion.
		meta.addCustomEffect(new PotionEffect(PotionEffectType.INCREASE_DAMAGE, 600, 1), true);
		potion.setItemMeta(meta);
		InventoryCreativeEvent event = new InventoryCreativeEvent(ivy, 36, potion);
		this.server.getPluginManager().callEvent(event);
		assertEquals(Material.SPLASH_POTION, event.getCursor().getType());
		// With overwrite true, amplifier 10 (level 11) replaces the level 2 effect. Output is
		// cleared first so that only this event's console line is counted.
		meta.addCustomEffect(new PotionEffect(PotionEffectType.INCREASE_DAMAGE, 600, 10), true);
		potion.setItemMeta(meta);
		event = new InventoryCreativeEvent(ivy, 36, potion);
		this.server.clearOutput();
		this.server.getPluginManager().callEvent(event);
		assertEquals(Material.AIR, event.getCursor().getType());
		assertEquals(1, count(this.server.output(), "[console] ivy"), this.server.output().toString());
	}

	// PingSpoof: each second every player is sent a TRANSACTION numbered from 71 on (back to 70 after 99) and its
	// send time is kept; with no keep-alive ping measured, an answer or none raises nothing.
	@Test
	void pingSpoofSendsATimedTransactionEachSecond() {
		// "packets pat on" makes the server print each packet sent to pat.
		run("join pat", "packets pat on");
		PlayerData data = PlayerData.getData(this.server.getPlayer("pat"));
		List<String> out = run("tick 20");
		assertEquals(1, count(out, "[packet pat] TRANSACTION"), out.toString());
		// blockCount is the counter behind the transaction number, and clickTimes[1] holds that
		// transaction's send time.
		assertEquals(1, data.blockCount);
		assertTrue(data.clickTimes[1] > 0);
		// From 98, the next send wraps the counter to 0 and uses number 70.
		data.blockCount = 98;
		out = run("tick 20");
		assertEquals(0, data.blockCount);
		assertTrue(out.stream().anyMatch(l -> l.startsWith("[packet pat] TRANSACTION") && l.contains("70")), out.toString());
		// Answering 70, then three seconds with no keep-alive ping measured: three more
		// transactions go out and no flag is raised.
		out = run("transaction pat 0 70", "tick 60");
		assertEquals(3, count(out, "[packet pat] TRANSACTION"), out.toString());
		assertTrue(this.flags.isEmpty(), this.flags.toString());
		noErrors(out);
	}

	// PingSpoof: a transaction answered at once while the keep-alive was answered 600 ms late is flagged; a player who
	// answers both at once is not, and an answer to a transaction never sent or already answered changes nothing.
	@Test
	void pingSpoofFlagsAKeepAliveHeldBackBehindAPromptTransaction() throws InterruptedException {
		// hon answers the keep-alive and transaction 71 straight after the first second.
		run("join sly", "join hon", "tick 20", "keepalive hon", "transaction hon 0 71");
		// The 600 ms wait makes sly's keep-alive answer late, while both players then answer
		// transaction 72 at once.
		Thread.sleep(600);
		List<String> out = run("keepalive sly", "tick 20", "transaction hon 0 72", "transaction sly 0 72");
		assertEquals(List.of("TransactionModule"), this.flags, out.toString());
		// Answering 72 a second time, and answering 90, which was never sent, leaves the single
		// flag.
		out = run("transaction sly 0 72", "transaction sly 0 90");
		assertEquals(1, this.flags.size(), out.toString());
		noErrors(out);
	}

	// Ping: the send time of each KEEP_ALIVE is kept by its id; the reply measures the ping into PlayerData (a late
	// reply more, a prompt one little); an unanswered one waits, and a reply with an id never sent answers the oldest.
	@Test
	void pingIsMeasuredFromTheKeepAliveRoundTrip() throws InterruptedException {
		run("join pia", "tick 20");
		PlayerData data = PlayerData.getData(this.server.getPlayer("pia"));
		// One keep-alive has been sent after the first second and is waiting for its reply.
		assertEquals(1, data.keepAliveTimes.size());
		Thread.sleep(200);
		run("keepalive pia");
		// The 200 ms wait shows in the measured ping. The 2000 ms bound leaves room for a slow
		// run, and the answered id is removed.
		assertTrue(data.pingMillis >= 200 && data.pingMillis < 2000, "" + data.pingMillis);
		assertTrue(data.keepAliveTimes.isEmpty());
		run("tick 20", "keepalive pia");
		assertTrue(data.pingMillis < 100, "" + data.pingMillis);

		// These two seconds leave two keep-alives unanswered, the first about 150 ms older than
		// the second.
		run("tick 20");
		Thread.sleep(150);
		run("tick 20");
		int prompt = data.pingMillis;
		assertEquals(2, data.keepAliveTimes.size());
		// Index 1 is taken as the newer id, which relies on keepAliveTimes keeping send order.
		Object newest = data.keepAliveTimes.keySet().toArray()[1];
		// Id 12345 was never sent, so the reply answers the oldest. That one waited at least 150
		// ms, and only the newest is left pending.
		run("keepalive pia 12345");
		assertTrue(data.pingMillis >= 150 && data.pingMillis > prompt, "" + data.pingMillis);
		assertEquals(List.of(newest), List.copyOf(data.keepAliveTimes.keySet()));
	}

	// Timestamps: the client's CLIENT_COMMAND (its respawn request) marks the player respawned and stamps the time.
	@Test
	void aClientCommandStampsThePlayer() {
		run("join res");
		Player res = this.server.getPlayer("res");
		PlayerData data = PlayerData.getData(res);
		// Taken before the packet arrives, so the stamp can be no earlier than this.
		long before = System.nanoTime();
		((StandInProtocolManager) PluginMain.protocolManager).receiveClientPacket(res, new PacketContainer(PacketType.Play.Client.CLIENT_COMMAND));
		assertTrue(data.respawned);
		assertTrue(data.respawnRequestTime >= before);
	}

	// TPS: the ticks of each second are folded into a running average (PluginMain.measuredTps; averageTps as a share of
	// 20): a server ticking flat out reads full speed, one ticking every 100 ms about half. Each tick also marks a
	// player whose head is in a block.
	@Test
	void tpsFollowsTheTicksOfEachSecond() throws InterruptedException {
		// Stone at head height, 0 6 0, over the player standing at y 5 makes the next tick mark
		// blockedAbove.
		run("join tom", "setblock 0 6 0 STONE", "tick 1");
		assertTrue(PlayerData.getData(this.server.getPlayer("tom")).blockedAbove);
		// Resets the running value so the slow phase starts from zero.
		PluginMain.measuredTps = 0.0;
		// About 31 ticks in 3.1 s is 10 ticks a second, half of 20, so the average lands between
		// 0.3 and 0.6.
		long end = System.currentTimeMillis() + 3100;
		while (System.currentTimeMillis() < end) {
			this.server.tick(1);
			Thread.sleep(100);
		}
		assertTrue(PluginMain.averageTps > 0.3 && PluginMain.averageTps < 0.6, "" + PluginMain.averageTps);
		// For 1.1 s the loop ticks with no sleep, far over 20 ticks a second, and averageTps then
		// reads exactly 1.0.
		end = System.currentTimeMillis() + 1100;
		while (System.currentTimeMillis() < end) {
			this.server.tick(1);
		}
		assertEquals(1.0, PluginMain.averageTps);
	}
}
