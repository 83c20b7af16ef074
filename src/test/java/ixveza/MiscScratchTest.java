package ixveza;

import java.util.List;
import org.junit.jupiter.api.Test;

class MiscScratchTest extends ServerTestBase {
	@Override
	String[] present() {
		return new String[] { "CrackShot", "mcMMO", "floodgate", "MagicSpells" };
	}

	void show(String title, List<String> out) {
		System.out.println("=== " + title + " flags=" + flags);
		for (String s : out) System.out.println("  " + s);
		flags.clear();
	}

	@Test
	void explore() {
		show("join", run("join alice", "join bob", "tick 5"));
		show("upmove", run("move alice 0.5 9 0.5 air", "tick 10"));
		show("walk", run("walk bob 1 0 10"));
		show("teleportmove", run("move bob 30 5 0.5", "tick 25"));
		show("dig", run("dig alice start 2 4 0", "dig alice stop 3 4 0", "tick 5"));
		show("spawn", run("spawn ZOMBIE 1.5 5 0.5", "tick 2"));
		show("spawnfar", run("spawn ZOMBIE 5.5 5 0.5", "tick 2"));
		show("attackfar", run("attack alice 3", "tick 10"));
		show("speed", run("move alice 3 5 0.5", "move alice 6 5 0.5", "move alice 9 5 0.5","move alice 12 5 0.5", "tick 5"));
		show("cs", run("crackshot shoot alice gun", "tick 1"));
		System.out.println("recent=" + PluginMain.recentlyActive);
		show("cs2", run("tick 100"));
		System.out.println("recent=" + PluginMain.recentlyActive);
	}
}
