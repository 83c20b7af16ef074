/*
 * Runs as a periodic task over every player in the owner's player collection, using the per-player
 * PlayerData as shared state. Each pass bumps a tick counter and triggers owner.checkMovement when
 * it reaches 8. It then resolves that player's pending TimedSample entries: exempt, grounded or
 * stale samples are discarded, and samples from the last 0.7 seconds are kept. For the rest it
 * compares the player's current position with the sample's recorded location. If the player is
 * still high, it raises the violation level in the shared alerts.violationLevels map, logs it and
 * may set the player back and damage them; otherwise the level decays by one.
 */
package ixveza;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

class CheckTask implements Runnable {
	final MovementCheck owner;

	private static final String[] strings;

	static {
		// Decodes the string table: two encoded blocks of length-prefixed chunks.
		String[] decoded = new String[24];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int chunkLength = 7;
		int pos = -1;
		int key = 83;
		boolean lastBlock = false;
		while (dataLength > 0) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 87;
					break;
				case 1:
					mask = 99;
					break;
				case 2:
					mask = 112;
					break;
				case 3:
					mask = 37;
					break;
				case 4:
					mask = 52;
					break;
				case 5:
					mask = 22;
					break;
				default:
					mask = 86;
					break;
				}
				// Each char is XORed with key ^ mask, where mask cycles through seven values by
				// position.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (chars.length > index);
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (lastBlock)
				break;
			data = "";
			dataLength = "".length();
			chunkLength = 23;
			pos = -1;
			key = 77;
			lastBlock = true;
		}
		strings = decoded;
	}

	CheckTask(final MovementCheck movementCheck) {
		owner = movementCheck;
	}

	@Override
	public void run() {
		Iterator<?> iterator = owner.core.players.iterator();
		while (iterator.hasNext()) {
			Player p = (Player) iterator.next();
			PlayerData d = PlayerData.getData(p);
			d.ticksSinceHit++;
			if (d.ticksSinceHit >= 8) {
				owner.checkMovement(p);
				// The reset value is 0, 1 or 2, so the next check comes after 6 to 8 more runs;
				// for example, a reset to 2 reaches 8 after 6 increments.
				d.ticksSinceHit = (int) (Math.random() * 2.4D);
			}
			// Height is measured once per player and reused by every sample, including as the
			// damage amount.
			double height = PluginMain.alerts.heightAboveGround(p.getLocation(), p);
			if (d.accelX > 0.5D && d.digging
					&& (!owner.settings.hasValue(strings[23]) || owner.settings.getBoolean(strings[2])))
				height += 0.3D;
			// Samples to discard are collected here and removed after the loop, so d.samples is
			// not changed while iterator1 walks it.
			ArrayList<TimedSample> drop = new ArrayList<>();
			Iterator<?> iterator1 = d.samples.iterator();
			while (iterator1.hasNext()) {
				TimedSample sam = (TimedSample) iterator1.next();
				// For example, with sam.value 10 and an interval of 1,000,000,000 ns, the due time
				// is lastHitTime plus 500,000,000 ns, compared against System.nanoTime().
				double dueTime = d.lastHitTime
						+ owner.intervalNanos.longValue()
						* (sam.value / 20D);
				double now = System.nanoTime();
				if (dueTime > now) {
					drop.add(sam);
					continue;
				}
				if (owner.logger.ignoredBlocks.contains(BlockType.fromMaterial(p.getLocation()
						.add(0.0D, 0.5D, 0.0D).getBlock().getType()))
						|| PluginMain.isPlayerExempt(p)
						|| p.isFlying()
						|| PluginMain.alerts.isExempt(p)
						|| PluginMain.alerts.exemptNames.contains(p.getName())) {
					drop.add(sam);
					continue;
				}
				// Current millis divided by 10 gives hundredths of a second, so sam.time is
				// treated in that unit. A difference of 150 gives an age of 1.5 seconds.
				double age = (System.currentTimeMillis() / 10L - sam.time) / 100D;
				owner.chat.logToPlayer(p, new StringBuilder(Objects.toString(strings[16], ""))
						.append(age).toString(), LogLevel.DEVELOPER, owner.prefix);
				owner.chat.logToPlayer(p, "", LogLevel.DEVELOPER, owner.prefix);
				double maxDist = 1.8D;
				// The setting defaults to 1.5 blocks and also serves as the lower bound for
				// maxDist below.
				double selfCheckMinDist = owner.settings.getDouble(strings[5], 1.5D);
				boolean flag = height >= selfCheckMinDist
						&& !PluginMain.alerts.isSafe(p.getLocation(), false);
				owner.chat.logToPlayer(p, strings[7], LogLevel.DEVELOPER,
						owner.prefix);
				owner.chat.logToPlayer(p, "", LogLevel.DEVELOPER,
						owner.prefix);
				// A grounded or safe position ends the sample without touching the violation
				// level.
				if (!flag) {
					owner.chat.logToPlayer(p, strings[0],
							LogLevel.DEVELOPER, owner.prefix);
					drop.add(sam);
					continue;
				}
				double leeway = 0.7D;
				if (age < 1.0D * leeway) {
					// Too recent to judge; the sample is kept for a later run.
					owner.chat.logToPlayer(p,
							new StringBuilder(Objects.toString(strings[20], ""))
									.append(age).toString(), LogLevel.DEVELOPER,
							owner.prefix);
					continue;
				}
				// Shrinks the downward margin at the airborne test from 3.5 blocks (5 × 0.7) to
				// 0.5 blocks; the age test above always uses 0.7.
				if (owner.logger.isIgnored(p, false))
					leeway = 0.1D;
				owner.chat.logToPlayer(p, strings[15],
						LogLevel.DEVELOPER, owner.prefix);
				owner.chat.logToPlayer(p, strings[21],
						LogLevel.DEVELOPER, owner.prefix);
				// For recently joined players, samples recorded at or before their last login are
				// discarded.
				if (PluginMain.alerts.recentPlayers.containsKey(p.getName())
						&& sam.time <= d.lastLogin) {
					drop.add(sam);
					continue;
				}
				owner.chat.logToPlayer(p, strings[9], LogLevel.DEVELOPER,
						owner.prefix);
				double allowY = 0.0D;
				// allowY stays 0 unless one of these two settings supplies a value, and a later
				// one overrides an earlier one.
				if (owner.settings.getBoolean(strings[13], true) && d.isAnyFlagSet()) {
					allowY = p.getLocation().getY();
					sam.location.setY(allowY);
				}
				if (owner.settings.getBoolean(strings[8], false)
						&& PluginMain.alerts.velocities.containsKey(p.getName()))
					allowY = ((Vector) PluginMain.alerts.velocities.get(p.getName())).getY();
				owner.chat.logToPlayer(p, "", LogLevel.DEVELOPER, owner.prefix);
				// The initial 1.8 is replaced by the player's current height above ground.
				maxDist = PluginMain.alerts.heightAboveGround(p.getLocation(), p);
				if (d.accelX > 0.5D && PluginMain.alerts.isBoosted(p)
						&& (!owner.settings.hasValue(strings[2]) || owner.settings.getBoolean(strings[2]))) {
					maxDist += 2.5D;
					owner.chat.logToPlayer(p,
							new StringBuilder(Objects.toString(strings[6], ""))
									.append(maxDist).toString(),
							LogLevel.DEVELOPER, owner.prefix);
				}
				if (PluginMain.alerts.lastLocations.containsKey(p.getName())) {
					Location lastLocation = ((Location) PluginMain.alerts.lastLocations.get(p.getName()))
							.getBlock().getLocation();
					// A last-known block below the player, less than 2 blocks down and within 1.3
					// blocks, lowers the allowance by 0.5.
					if (lastLocation.getY() < p.getLocation().getY()
							&& lastLocation.getY() > p.getLocation().getY() - 2D
							&& PluginMain.getDistance(lastLocation, p.getLocation()) < 1.3D)
						maxDist -= 0.5D;
				}
				// Example: sample Y 70, leeway 0.7 and allowY 0 give a threshold of 66.5, so a
				// player at Y 67 with maxDist 2 above a minimum of 1.5 counts as airborne.
				boolean stillAirborne = p.getLocation().getY() > sam.location.getY()
						- 5D * leeway
						&& p.getLocation().getY() > allowY * 1.1D
						&& maxDist > selfCheckMinDist;
				if (stillAirborne) {
					owner.chat.logToPlayer(p, "",
							LogLevel.DEVELOPER, owner.prefix);
					// A missing entry is seeded with 0, so the first violation records level 1.
					if (!PluginMain.alerts.violationLevels.containsKey(p.getName()))
						PluginMain.alerts.violationLevels.put(p.getName(), 0.0D);
					double level = (Double) PluginMain.alerts.violationLevels.get(p
							.getName()) + 1.0D;
					PluginMain.alerts.violationLevels.put(p.getName(), level);
					String debug = strings[14];
					if (height > 5D)
						debug = strings[3];
					if (sam.flag)
						debug = strings[17];
					owner.logger.logViolation(p, strings[10], strings[18], debug,
							level, owner.settings.getDouble(strings[4], true));
					// With the default threshold of 0, every violation reaches the setback stage.
					if (level >= owner.settings.getDouble(strings[11], 0.0D)) {
						boolean damage;
						// This branch sets back relative to the player's current position; the
						// else branch uses the sample's recorded location.
						if (owner.settings.hasValue(strings[12])
								&& owner.settings.getBoolean(strings[22])) {
							if (sam.flag) {
								PluginMain.alerts.setBack(p, PluginMain.alerts.normalize(
										p.getLocation()).add(0.0D, -1D, 0.0D),
										strings[18], true);
								// Drops one block for flagged samples, then moves up one if that
								// lands inside a solid block.
								if (p.getLocation().getBlock().getType().isSolid())
									PluginMain.alerts.setBack(p, PluginMain.alerts.normalize(
											p.getLocation()).add(0.0D, 1.0D, 0.0D),
											strings[18], true);
							} else {
								PluginMain.alerts.setBack(p, PluginMain.alerts.normalize(
										p.getLocation()).add(0.0D,
										PluginMain.alerts.getOffset(
												p.getLocation().getBlock(),
												p.getLocation()), 0.0D),
										strings[18], true);
							}
							damage = owner.settings.getBoolean(strings[1], true);
						} else {
							if (sam.flag) {
								PluginMain.alerts.setBack(p, PluginMain.alerts.normalize(
										sam.location).add(0.0D, -1D, 0.0D),
										strings[18], true);
								if (p.getLocation().getBlock().getType().isSolid())
									PluginMain.alerts.setBack(p, PluginMain.alerts.normalize(
											p.getLocation()).add(0.0D, 1.0D, 0.0D),
											strings[18], true);
							} else {
								PluginMain.alerts.setBack(p, PluginMain.alerts.normalize(
										sam.location).add(0.0D,
										PluginMain.alerts.getOffset(
												sam.location.getBlock(),
												sam.location) - 1D, 0.0D),
										strings[18], true);
							}
							damage = owner.settings.getBoolean(strings[19], true);
						}
						// Damage equals the height measured at the start of this player's pass.
						if (damage && !PluginMain.alerts.isProtected(p))
							p.damage(height);
					}
				} else {
					// Let the violation level decay while the player behaves.
					if (!PluginMain.alerts.violationLevels.containsKey(p.getName())) {
						PluginMain.alerts.violationLevels.put(p.getName(), 0.0D);
					} else {
						double level = (Double) PluginMain.alerts.violationLevels.get(p.getName());
						// The level is only reduced while positive, one step per resolved clean
						// sample.
						if (level > 0.0D)
							level = level - 1D;
						PluginMain.alerts.violationLevels.put(p.getName(), level);
					}
				}
				drop.add(sam);
			}
			for (TimedSample sam : drop)
				d.samples.remove(sam);
		}
	}

	/**
	 * Returns the given exception unchanged.
	 */
	private static RuntimeException rethrow(final RuntimeException runtimeexception) {
		return runtimeexception;
	}

}
