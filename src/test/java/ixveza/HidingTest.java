/*
 * Exercises anti-xray, TileESP and entity hiding on the scripted server with packet logging
 * switched on for a player, then counts packet lines in the output: block changes that swap ores
 * or chests for stone, entity moves, teleports, spawns and destroys. go runs commands and also
 * keeps every printed line in all, so the closing exception and teleport checks cover the whole
 * test rather than the last batch. Where the start leaves a path off, the test calls the code
 * directly: ChunkUpdater.sendChunk, Compat.visibility.setEnabled, and the TrackingState and
 * PacketSender found through the registered packet listeners. spawn reads a new entity's id back
 * from the output so later commands and packet patterns can name it.
 */
package ixveza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.StandInProtocolManager;
import com.comphenix.protocol.events.PacketListener;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * Anti-xray, TileESP and the Map module's entity hiding, as far as they run with their hidden keys read as their
 * coded defaults: anti-xray's reveal parts and the Map module stop at their keys, TileESP runs.
 */
class HidingTest extends ServerTestBase {

	// Anti-xray: with its keys read as false, PlayerChunkPreloader, ChunkRefresher and NearbyBlockRevealer stop at
	// once, so the player sees the ores as they are; below the gate, ChunkUpdater.sendChunk covers the ores of a
	// chunk section by section (and with TileESP off, in the older one-chunk packet).
	@Test
	void antiXrayCoversTheOresOfAChunkWithTheCoverBlock() {
		// The ores at y 1 and y 20 fall in chunk 0, 0, sections 0 and 1; the walk and thirty ticks
		// give the start every chance to send changes.
		List<String> out = go("setblock 3 1 3 DIAMOND_ORE", "setblock 3 20 3 GOLD_ORE", "packets ann on", "join ann",
				"walk ann 1 0 10", "tick 30");
		assertEquals(0, count(out, "MULTI_BLOCK_CHANGE"));
		assertEquals(0, count(out, "BlockPosition [x=3, y=1, z=3]"));
		Player ann = this.server.getPlayer("ann");
		PlayerData data = PlayerData.getData(ann);
		// Nothing was attacked, so no entity is cached and no attack queued for the player.
		assertTrue(data.entityCache.isEmpty() && data.attackQueue.isEmpty());

		// Cleared so the output holds only what the direct sendChunk call sends.
		this.server.clearOutput();
		ChunkUpdater.instance.sendChunk(ann, this.server.world().getChunkAt(0, 0).getChunkSnapshot(), Material.STONE,
				this.server.world());
		out = this.server.output();
		assertEquals(2, count(out, "MULTI_BLOCK_CHANGE"));
		// x << 8 | z << 4 | y in the section: 3, 3, 1 in section 0 and 3, 3, 20 - 16 in section 1
		assertEquals(1, count(out, "MULTI_BLOCK_CHANGE{BlockPosition [x=0, y=0, z=0], [817], [WrappedBlockData[type=STONE"));
		assertEquals(1, count(out, "MULTI_BLOCK_CHANGE{BlockPosition [x=0, y=1, z=0], [820], [WrappedBlockData[type=STONE"));

		// With TileESP off the same call sends a single packet for the whole chunk, listing both
		// ores by their world heights.
		Module.getModule(CheatType.TileESP).disable();
		this.server.clearOutput();
		ChunkUpdater.instance.sendChunk(ann, this.server.world().getChunkAt(0, 0).getChunkSnapshot(), Material.STONE,
				this.server.world());
		out = this.server.output();
		assertEquals(1, count(out, "MULTI_BLOCK_CHANGE"));
		assertEquals(1, count(out, "ChunkCoordIntPair [x: 0, z: 0], [MultiBlockChangeInfo[x=3, y=1, z=3, data=WrappedBlockData[type=STONE, data=0]], "
				+ "MultiBlockChangeInfo[x=3, y=20, z=3, data=WrappedBlockData[type=STONE, data=0]]]"));
		assertEquals(0, count(this.all, "xception"));
		assertTrue(this.flags.isEmpty());
	}

	// TileESP: a chest the player cannot see reaches him as stone, and as a chest once he walks to where he sees
	// it; a chest in plain sight is never covered.
	@Test
	void tileEspSendsUnseenChestsAsStoneUntilTheyCanBeSeen() {
		// The chest at 3 5 0 sits behind stone at 2 5 0 and 2 6 0; the one at −2 5 1 is in plain
		// sight and should get no packet at all.
		List<String> out = go("setblock 5 2 5 CHEST", "setblock -2 5 1 CHEST", "setblock 3 5 0 CHEST",
				"setblock 2 5 0 STONE", "setblock 2 6 0 STONE", "packets bob on", "join bob", "tick 20");
		assertTrue(count(out, "BLOCK_CHANGE{BlockPosition [x=5, y=2, z=5], WrappedBlockData[type=STONE") >= 1);
		assertTrue(count(out, "BLOCK_CHANGE{BlockPosition [x=3, y=5, z=0], WrappedBlockData[type=STONE") >= 1);
		assertEquals(0, count(out, "BLOCK_CHANGE{BlockPosition [x=3, y=5, z=0], WrappedBlockData[type=CHEST"));
		assertEquals(0, count(out, "BlockPosition [x=-2, y=5, z=1]"));

		// from z = 5 the line from his eyes passes the wall at x = 2
		out = go("walk bob 0 1 23", "tick 4");
		assertEquals(1, count(out, "BLOCK_CHANGE{BlockPosition [x=3, y=5, z=0], WrappedBlockData[type=CHEST"));
		assertEquals(0, count(out, "BLOCK_CHANGE{BlockPosition [x=5, y=2, z=5], WrappedBlockData[type=CHEST"));
		assertEquals(0, count(out, "BlockPosition [x=-2, y=5, z=1]"));
		assertEquals(0, count(this.all, "xception"));
		assertTrue(this.flags.isEmpty());
	}

	// Entity hiding: the Map module is switched off at start (PluginReloadTask; ActivationTask's key reads false), so
	// every entity reaches the player as it is. Switched on (the module's own setEnabled), an entity in its box
	// (zero wide, as its hidden range key reads 0: the player's own column) that he cannot see is sent to a false
	// place and its moves are dropped; once he can see it, it is sent anew where it is; switched off, it is shown.
	@Test
	void mapHidesEntitiesThePlayerCannotSee() {
		go("join cid");
		String buried = spawn("0.5 2 0.5");
		String above = spawn("0.5 10 0.5");
		// With hiding off, the buried zombie's move reaches the player as an ordinary relative
		// move.
		List<String> out = go("packets cid on", "tick 10", "entitymove " + buried + " 0.5 1.5 0.5");
		assertFalse(Compat.visibility.enabled);
		assertEquals(1, count(out, "REL_ENTITY_MOVE{" + buried + ","));
		assertEquals(0, count(out, "ENTITY_TELEPORT"));

		// Turned on through the module's own setter, bypassing the start.
		Compat.visibility.setEnabled(true);
		out = go("tick 10", "entitymove " + buried + " 0.5 1 0.5", "entitymove " + above + " 0.5 10.5 0.5");
		assertEquals(1, count(out, "ENTITY_TELEPORT{" + buried + ","));
		// Exactly one line of the batch carries ", 0.0, ": the buried zombie's teleport to its
		// false place.
		assertEquals(1, count(out, ", 0.0, "));
		assertEquals(0, count(out, "REL_ENTITY_MOVE{" + buried + ","));
		// The zombie at y 10 is visible, so its move still passes as a relative move.
		assertEquals(1, count(out, "REL_ENTITY_MOVE{" + above + ","));

		// Once moved up to y 7 where it can be seen, the zombie is destroyed and spawned again at
		// its real position.
		out = go("entitymove " + buried + " 0.5 7 0.5", "tick 10");
		assertEquals(1, count(out, "ENTITY_DESTROY{[" + buried + "]}"));
		assertTrue(spawned(out, buried, "0.5, 7.0, 0.5"));

		out = go("entitymove " + buried + " 0.5 2 0.5", "tick 10");
		assertEquals(1, count(out, "ENTITY_TELEPORT{" + buried + ","));
		// Cleared so the output holds only what switching the module off sends; the spawn check
		// reads it right after the setter returns.
		this.server.clearOutput();
		Compat.visibility.setEnabled(false);
		assertTrue(spawned(this.server.output(), buried, "0.5, 2.0, 0.5"));
		// The visible zombie is never teleported anywhere in the test.
		assertEquals(0, count(this.all, "ENTITY_TELEPORT{" + above + ","));
		assertEquals(0, count(this.all, "xception"));
		assertTrue(this.flags.isEmpty());
	}

	// Map hands TileESP only the chunks the client has been sent: a buried chest six chunks away is covered after
	// its chunk reaches him, not before (when the chunk's own data would show it again).
	@Test
	void mapCoversAChestOnceItsChunkIsSent() {
		// x 100 lies in chunk 6 (100 >> 4); the walk to x 150 carries the player close enough for
		// that chunk to be sent.
		List<String> out = go("setblock 100 3 0 CHEST", "packets dan on", "join dan", "tick 10", "walk dan 1 0 150",
				"tick 10");
		// The chunk packet's index splits the output into before and after it; greater than 0
		// means it was sent and was not the first line.
		int sent = out.indexOf("[packet dan] MAP_CHUNK{6, 0}");
		assertTrue(sent > 0);
		assertEquals(0, count(out.subList(0, sent), "x=100, y=3"));
		assertEquals(1, count(out.subList(sent, out.size()), "[x=100, y=3, z=0], WrappedBlockData[type=STONE"));
	}

	// Entity hiding at the packet layer: TrackingState and PacketSender are made at the start with their listeners.
	// No code fills their entityIds or schedules PlayerEntityTask(Alt), so they hide nothing until this test does:
	// then the entity's packets are dropped until the player tracks it and it is sent to him anew; dead, it is let go.
	@Test
	void trackingStateAndPacketSenderHideTheirEntitiesUntilTracked() {
		go("packets eve on", "join eve");
		String a = spawn("3.5 5 0.5"), b = spawn("0.5 5 3.5");
		TrackingState state = null;
		PacketSender sender = null;
		// The listeners are found by type among all those registered; if a type occurs twice, the
		// last one wins.
		for (PacketListener l : ((StandInProtocolManager) ProtocolLibrary.getProtocolManager()).getPacketListeners()) {
			state = l instanceof EntityPacketFilter ? ((EntityPacketFilter) l).state : state;
			sender = l instanceof EntityVisibilityListener ? ((EntityVisibilityListener) l).state : sender;
		}
		Entity za = ProtocolLibrary.getProtocolManager().getEntityFromID(this.server.world(), Integer.parseInt(a));
		Entity zb = ProtocolLibrary.getProtocolManager().getEntityFromID(this.server.world(), Integer.parseInt(b));
		// One entity goes in the filter's map and one in the sender's, each keyed by UUID to its
		// entity id, so each object is tested on its own entity.
		state.entityIds.put(za.getUniqueId(), za.getEntityId());
		sender.entityIds.put(zb.getUniqueId(), zb.getEntityId());
		List<String> out = go("entitymove " + a + " 3.5 5 1.5", "entitymove " + b + " 1.5 5 3.5");
		// Both entities' moves are dropped while they are tracked by nobody.
		assertEquals(0, count(out, "REL_ENTITY_MOVE"));

		Player eve = this.server.getPlayer("eve");
		this.server.getScheduler().scheduleSyncDelayedTask(this.server.plugin(), new PlayerEntityTask(state, eve, za), 0L);
		this.server.getScheduler().scheduleSyncDelayedTask(this.server.plugin(), new PlayerEntityTaskAlt(sender, eve, zb), 0L);
		// Queues a teleport of the second entity to the player one tick ahead, on top of the task.
		sender.scheduleTeleport(zb, eve, 1);
		out = go("tick 3", "entitymove " + a + " 3.5 5 2.5", "entitymove " + b + " 2.5 5 3.5");
		assertEquals(2, count(out, "REL_ENTITY_MOVE{" + a + ","));
		// Each entity is spawned anew for the player, the first at its old spot, the second where
		// it had moved.
		assertTrue(spawned(out, a, "3.5, 5.0, 0.5") && spawned(out, b, "1.5, 5.0, 3.5"));
		assertEquals(1, count(out, "ENTITY_TELEPORT{" + b + ", 1.5, 5.0, 3.5"));
		assertEquals(1, count(out, "REL_ENTITY_MOVE{" + b + ","));
		// Strength and an attack kill the first entity; once dead its entry is removed from the
		// filter's map.
		go("effect eve INCREASE_DAMAGE 9 100", "attack eve " + a);
		assertTrue(state.entityIds.isEmpty());
		assertEquals(0, count(this.all, "xception"));
	}

	// every line printed in the test
	final List<String> all = new ArrayList<>();

	/**
	 * Returns the batch's own lines while also adding them to all.
	 */
	List<String> go(String... lines) {
		List<String> out = run(lines);
		this.all.addAll(out);
		return out;
	}

	static boolean spawned(List<String> out, String id, String at) {
		// Both the id and the position must appear on the same spawn line.
		return out.stream().anyMatch(line -> line.contains("SPAWN_ENTITY_LIVING{" + id + ",") && line.contains(at));
	}

	private String spawn(String at) {
		// Takes the first line mentioning an entity id; get throws if the spawn printed none,
		// failing the test there.
		String line = go("spawn ZOMBIE " + at).stream().filter(l -> l.contains("entity id")).findFirst().get();
		return line.replaceAll(".*entity id (\\d+).*", "$1");
	}
}
