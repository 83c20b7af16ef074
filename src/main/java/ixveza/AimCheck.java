package ixveza;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.util.Vector;

public class AimCheck extends Module implements Listener {
	public static AimCheck instance;
	public AimCheck(String name, String description) {
		super(name, description, strings[5]);
		register(this);
		instance = this;
	}
	private static final String[] strings;

	static {
		String[] decoded = new String[20];
		int count = 0;
		// two length-prefixed blocks, each xor-ed with its own key and a seven-entry table
		String[] blocks = { "", "" };
		char[] firstLengths = { '\u0004', '\u001d' };
		int[] keys = { 38, 105 };
		for (int block = 0; block < blocks.length; block++) {
			String data = blocks[block];
			int length = data.length();
			char size = firstLengths[block];
			int pos = -1;
			while (length > 0) {
				pos++;
				char[] chars = data.substring(pos, pos + size).toCharArray();
				int i = 0;
				do {
					int mask;
					switch (i % 7) {
					case 0:
						mask = 51;
						break;
					case 1:
						mask = 1;
						break;
					case 2:
						mask = 35;
						break;
					case 3:
						mask = 123;
						break;
					case 4:
						mask = 9;
						break;
					case 5:
						mask = 38;
						break;
					default:
						mask = 99;
						break;
					}
					chars[i] = (char) (chars[i] ^ (keys[block] ^ mask));
					i++;
				} while (i < chars.length);
				decoded[count++] = new String(chars).intern();
				pos += size;
				if (pos >= length)
					break;
				size = data.charAt(pos);
			}
		}
		strings = decoded;
	}

	@Override
	public void onSetup() {
	}

	@Override
	public void onDisable() {
	}

	@Override
	public void onPlayer(Player p) {
	}

	public void checkAim(Player p, double max, double ratio) {
		if (isExemptPlayer(p))
			return;
		Location eloc = p.getLocation();
		Vector dir = eloc.getDirection();
		if (!PluginMain.lastDirections.containsKey(p))
			PluginMain.lastDirections.put(p, dir);
		Vector lastDir = (Vector) PluginMain.lastDirections.get(p);
		Vector subtracted = lastDir.clone().subtract(dir);
		double rotationdiff2 = Math.abs(subtracted.getX()) + Math.abs(subtracted.getZ());
		double effectiveDiff = rotationdiff2;
		PlayerData pd = PlayerData.getData(p);
		pd.knockback = effectiveDiff;
		pd.knockbackHistory.add(effectiveDiff);
		if (pd.knockbackHistory.size() > 5) {
			pd.knockbackHistory.remove(0);
		}
		if (effectiveDiff != 0) {
			double speedmax = settings.getDouble(strings[17], true);
			if (ratio > 5)
				effectiveDiff = 0;
			if (ratio >= 1) {
				ratio = 1.5;
				if (max >= 1)
					ratio = 2.0;
				if (ratio >= 2)
					ratio += ratio * .25;
			}
			if (ratio < 1)
				ratio = 1;
			double attackmax = speedmax * ratio;
			double delay = settings.getDouble(strings[8], true);
			if (effectiveDiff > attackmax * PluginMain.averageTps) {
				PluginMain.cfPlayers.add(p);
				double rem = Math.round(delay / 2d * (1 + (effectiveDiff - (attackmax * PluginMain.averageTps)) * 10) * PluginMain.averageTps);
				Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(PluginMain.plugin,
						new RemoveCfPlayerTask(this, p), (long) rem);
			}
			double rotationmax = settings.getDouble(strings[1], true);
			pd.lastRotation = rotationdiff2;
			if (settings.hasValue(strings[11])) {
				if (!settings.getBoolean(strings[14]))
					rotationdiff2 = effectiveDiff;
			}

			if (ratio > 5) {
				rotationdiff2 = 0;
			}

			double activation = settings.getDouble(strings[10], true);
			double attackmax2 = rotationmax * ratio;
			if (rotationdiff2 > attackmax2 * PluginMain.averageTps) {
				PluginMain.chPlayers.add(p);
				double rem = Math.round(activation * effectiveDiff * PluginMain.averageTps);
				Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(PluginMain.plugin,
						new RemoveChPlayerTask(this, p), (long) rem);
			}
			double halfLimit = settings.getDouble(strings[4], true) / 2;
			double ratiomax = settings.getDouble(strings[18], true) * ratio;
			if (rotationdiff2 > ratiomax * PluginMain.averageTps) {
				PluginMain.ciPlayers.add(p);
				double rem = Math.round(activation * effectiveDiff * PluginMain.averageTps);
				Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(PluginMain.plugin,
						new RemoveCiPlayerTask(this, p), (long) rem);
			}
			double fixedmax = settings.getDouble(strings[2], 0.2, true);
			if (effectiveDiff > fixedmax * PluginMain.averageTps) {
				PluginMain.trackedPlayers.add(p);
				double rem = Math.round(delay / 2d * (1 + (effectiveDiff - (attackmax2 * PluginMain.averageTps)) * 10) * PluginMain.averageTps);
				Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(PluginMain.plugin,
						new PlayerRemoveTask(this, p), (long) rem);
			}
			double aimbotmax = settings.getDouble(strings[6], true);
			if (effectiveDiff > aimbotmax && settings.getBoolean(strings[3])) {
				eloc.setDirection(lastDir);
				p.teleport(eloc);
				if (!PluginMain.aimViolations.containsKey(p)) {
					PluginMain.aimViolations.put(p, 1.0);
				} else {
					double n = (Double) PluginMain.aimViolations.get(p) + 1;
					if (logger.logViolation(p, strings[12], strings[16], strings[0], n,
							settings.getDouble(strings[19]))) {
						n = 0;
					}
					PluginMain.aimViolations.put(p, n);
				}
			}

			if (settings.getBoolean(strings[13])) {
				Location loc = p.getLocation();
				if (Math.abs(loc.getPitch()) > 90) {
					eloc.setDirection(eloc.getDirection().setY(0));
					p.teleport(eloc);
					if (!PluginMain.aimViolations.containsKey(p)) {
						PluginMain.aimViolations.put(p, 1.0);
					} else {
						double n = (Double) PluginMain.aimViolations.get(p) + 1;
						if (logger.logViolation(p, strings[7], strings[16], strings[9], n,
								settings.getInt(strings[15], true))) {
							n = 0;
						}
						PluginMain.aimViolations.put(p, n);
					}
				}
			}
		}
		PluginMain.lastDirections.put(p, p.getLocation().getDirection());
	}
}
