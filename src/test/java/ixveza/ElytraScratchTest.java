package ixveza;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

class ElytraScratchTest extends ServerTestBase {
	@Test
	void explore() {
		Alerts rec = PluginMain.alerts;
		Alerts a = new Alerts() {
			@Override public boolean logViolation(org.bukkit.entity.Player p, String check, String type, String info, double vl, double limit) { return rec.logViolation(p, check, type, info, vl, limit); }
			@Override public void setBack(org.bukkit.entity.Player p, Location loc, String check, boolean r) { new Throwable("SETBACK " + loc).printStackTrace(System.out); super.setBack(p, loc, check, r); }
		};
		PluginMain.alerts = a;
		for (Object m : Module.registry.values()) ((Module) m).logger = a;
		System.out.println("ELYTRA " + Module.getModule(CheatType.Elytra).enabled + " " + Module.getModule(CheatType.Elytra2).enabled);
		run("join alice", "tick 5");
		server.getPlayer("alice").teleport(new Location(server.world(), 0.5, 15, 0.5));
		java.util.List<String> out = run("glide alice on",
			"move alice 0.5 14.8 1.5 air", "move alice 0.5 14.6 2.5 air", "tick", "move alice 0.5 14.4 3.5 air", "tick", "move alice 0.5 19 4.5 air", "tick 3",
			"move alice 0.5 14 10 air", "tick 3", "move alice 0.5 14 16 air", "tick 3");
		out.forEach(System.out::println);
		System.out.println("FLAGS " + flags);
	}
}
