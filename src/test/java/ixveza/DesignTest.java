/*
 * Saves a design as text under the data folder and reads it back as a header of markers followed
 * by the solid blocks. It then plays a walk: the player goes into spectator mode, a walking entity
 * moves one point per tick, and at the end the entity is removed and the blocks shown and the game
 * mode are put back.
 */
package ixveza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

// Nothing in the plug-in creates a DesignManager or asks it to save, preview or play back: driven here through its
// own classes, with the player and the world of the running server.
class DesignTest extends ServerTestBase {

	@Test
	void aSavedDesignIsFoundAgainAndItsPreviewStopsAtTheHiddenHeader() {
		run("join de", "tick 5", "setblock 2 5 2 STONE", "setblock 3 5 2 GLASS");
		Player player = this.server.getPlayer("de");
		World world = this.server.world();
		// Each test makes its own manager on the test folder.
		DesignManager manager = new DesignManager(this.folder, "ixv");
		PlayerData data = PlayerData.getData(player);
		// origin and points in PlayerData are what DesignSaveTask writes out, together with the
		// blocks it is given.
		data.origin = player.getLocation();
		Location a = new Location(world, 1.5, 5, 1.5, 90, 0);
		Location b = new Location(world, 2.5, 6, 1.5, 45, 10);
		data.points.add(new DesignLocation(manager, a, true, false));
		data.points.add(new DesignLocation(manager, b, false, true));
		// Four blocks are passed in: the placed stone and glass, the grass below at y 4, and the
		// air above at y 6.
		Set<Block> blocks = new LinkedHashSet<>(List.of(world.getBlockAt(2, 5, 2), world.getBlockAt(3, 5, 2), world.getBlockAt(2, 4, 2),
				world.getBlockAt(2, 6, 2)));
		// Run directly, so the save is done before the lookups below.
		new DesignSaveTask(manager, "house", data, blocks, player).run();

		// A design is found by the player's name, and an unknown name gives null.
		String design = manager.findDesign("de");
		assertNull(manager.findDesign("nobody"));
		// the solid blocks come back (glass and air are left out), and the points after the header
		List<String> found = new ArrayList<>();
		// Part 1 holds the block entries. parseBlock gives null for an entry it does not turn into
		// a block.
		for (String entry : manager.splitDesign(design, 1)) {
			DesignBlock block = manager.parseBlock(world, entry);
			if (block != null) {
				found.add(block.location.getBlockX() + " " + block.location.getBlockY() + " " + block.location.getBlockZ() + " " + block.material);
			}
		}
		assertEquals(List.of("2 5 2 STONE", "2 4 2 GRASS_BLOCK"), found);
		// Part 0 is the header: one leading field, then one field per marker.
		String[] head = manager.splitDesign(design, 0);
		assertEquals(3, head.length);
		DesignLocation first = manager.getMarker(world, head[1]);
		DesignLocation second = manager.getMarker(world, head[2]);
		assertEquals(a, first.location);
		assertEquals(b, second.location);
		assertTrue(first.useCondition && !first.invert && !second.useCondition && second.invert);

		// the header's marks are hidden strings, so it does not name this manager: the player is told, and no
		// fake block is sent and nothing is played back
		run("packets de on");
		this.server.clearOutput();
		// The player gets one message and nothing else happens. With an unknown name, not even the
		// message is sent.
		new DesignPreviewTask(manager, player, "de").run();
		assertEquals(1, count(this.server.output(), "[to de]"));
		new DesignPreviewTask(manager, player, "nobody").run();
		run("tick 20");
		// A second later, still no BLOCK_CHANGE packet has gone out.
		assertEquals(0, count(this.server.output(), "BLOCK_CHANGE"));
		assertEquals(GameMode.SURVIVAL, player.getGameMode());
		assertTrue(manager.entities.isEmpty());
	}

	@Test
	void playbackWalksThePointsInSpectatorModeAndRestoresAll() {
		run("join pl", "tick 5", "setblock 4 5 4 STONE", "packets pl on");
		Player player = this.server.getPlayer("pl");
		World world = this.server.world();
		DesignManager manager = new DesignManager(this.folder, "ixv");
		// Three points one block apart, about 20 blocks from where the player stands.
		Location[] walk = { new Location(world, 20.5, 5, 0.5, 90, 0), new Location(world, 21.5, 5, 0.5, 90, 0),
				new Location(world, 22.5, 5, 0.5, 90, 0) };
		// the points follow the header's five fields, as the preview hands them on
		String[] design = new String[5 + walk.length];
		for (int i = 0; i < walk.length; i++) {
			// Only the first point carries useCondition.
			design[5 + i] = DesignManager.encodePoint(new DesignLocation(manager, walk[i], i == 0, false));
		}
		// These spots are sent back as real blocks at the end: stone stands at 4 5 4, and 5 5 4 is
		// air.
		List<Location> shown = new ArrayList<>(List.of(new Location(world, 4, 5, 4), new Location(world, 5, 5, 4)));
		// Starts after 10 ticks, then runs every tick.
		new SpectatorTask(new DesignPreviewTask(manager, player, "pl"), player, design, "walk", shown, PlayerData.getData(player))
				.runTaskTimer(PluginMain.plugin, 10L, 1L);

		List<String> out = run("tick 10");
		assertEquals(GameMode.SPECTATOR, player.getGameMode());
		// the player was 20 blocks away: he is brought to the first point
		assertEquals(1, count(out, "[teleport pl]"));
		// The walking entity is kept in manager.entities and stands at the first point.
		assertEquals(1, manager.entities.size());
		LivingEntity walker = manager.entities.get(0);
		assertEquals(walk[0], walker.getLocation());
		run("tick");
		assertEquals(walk[1], walker.getLocation());
		// an entity that dies on the way is replaced where the walk goes on
		walker.remove();
		// On the next tick a new entity takes over at the third point and is added to the list.
		run("tick");
		assertEquals(2, manager.entities.size());
		LivingEntity replacement = manager.entities.get(1);
		assertNotEquals(walker, replacement);
		assertEquals(walk[2], replacement.getLocation());

		// at the end the entity stays a second, then goes; the blocks shown and the game mode are put back
		out = run("tick 25");
		assertEquals(GameMode.SURVIVAL, player.getGameMode());
		assertFalse(replacement.isValid());
		assertFalse(manager.entities.contains(replacement));
		// The shown spots are sent again with their real blocks: STONE at 4 5 4 and AIR at 5 5 4.
		assertEquals(1, count(out, "[x=4, y=5, z=4], WrappedBlockData[type=STONE"));
		assertEquals(1, count(out, "[x=5, y=5, z=4], WrappedBlockData[type=AIR"));
	}
}
