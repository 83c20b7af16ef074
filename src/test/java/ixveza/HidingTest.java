package ixveza;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class HidingTest extends ServerTestBase {
	@Test
	void explore() {
		List<String> out = run("setblock 3 1 3 DIAMOND_ORE", "setblock 5 2 5 CHEST", "setblock 0 5 2 CHEST", "packets alice on", "join alice", "tick 20");
		out.forEach(l -> { if (!l.contains("MAP_CHUNK")) System.out.println("A " + l); });
		Player alice = this.server.getPlayer("alice");
		out = run("spawn ZOMBIE 0.5 2 0.5", "tick 10");
		out.forEach(l -> System.out.println("B " + l));
		ChunkUpdater.instance.sendChunk(alice, this.server.world().getChunkAt(0, 0).getChunkSnapshot(), Material.STONE, this.server.world());
		System.out.println("C " + this.server.output());
		System.out.println("D " + Compat.visibility.enabled + " " + TileEspModule.enabled + " " + Compat.visibility.horizontalRange + " " + Compat.visibility.viewDistance);
	}
}
