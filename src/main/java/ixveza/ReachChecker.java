/*
 * Checks melee reach from attack packets and keeps a per-player reach level in the shared core
 * maps. onPacket only schedules an AttackPacketTask on the server thread for use-entity packets.
 * checkReach first updates the player's tracking data, then returns early on disabled settings or
 * exemptions. Otherwise it compares the distance between the target and a point on the player's
 * look ray against a configured maximum, raises or lowers the level and logs violations. The
 * constructor registers the listener and publishes itself through the static instance field.
 */
package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public class ReachChecker extends Module implements Listener {

	private static final String[] strings;

	// Decodes the obfuscated message table: each source is a run of chunks,
	// the length of every chunk after the first is stored in the char before it
	static {
		String[] decoded = new String[12];
		int count = 0;
		String[] sources = { "", "" };
		int[] firstLengths = { 36, 24 };
		for (int part = 0; part < sources.length; part++) {
			String source = sources[part];
			int chunkLength = firstLengths[part];
			int pos = 0;
			while (source.length() > 0) {
				char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
				int j = 0;
				do {
					int key;
					switch (j % 7) {
					case 0:
						key = 1;
						break;
					case 1:
						key = 88;
						break;
					case 2:
						key = 100;
						break;
					case 3:
						key = 14;
						break;
					case 4:
						key = 105;
						break;
					case 5:
						key = 80;
						break;
					default:
						key = 60;
						break;
					}
					chars[j] = (char) (chars[j] ^ (123 ^ key));
					j++;
				} while (j < chars.length);
				decoded[count++] = new String(chars).intern();
				pos += chunkLength;
				if (pos >= source.length()) {
					break;
				}
				chunkLength = source.charAt(pos);
				pos++;
			}
		}
		strings = decoded;
	}

	public ReachChecker(String name, String description) {
		super(name, description, strings[6]);
		// Register the listener
		super.register(this);
		// The constructor stores itself here, so the field holds the most recently constructed
		// checker.
		instance = this;
	}
	public static ReachChecker instance;

	@Override
	public void onSetup() {

	}

	@Override
	public void onDisable() {

	}

	@Override
	public void onPlayer(Player player) {
	}
	

	public void onPacket(final PacketEvent event) {
		// Stops unless a boolean setting, defaulting to true, is enabled.
		if (!this.settings.getBoolean(strings[3], true)) { return; }
		final PacketContainer packet = event.getPacket(); 
		final Player player = event.getPlayer();
		if (this.logger.shouldIgnore(player)) { return; }
		if(event.getPacketType() == PacketType.Play.Client.USE_ENTITY){
			// A delay of 0 runs the task on the next server tick on the main thread, so Bukkit
			// world state is read there and not on the packet thread.
			Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(PluginMain.plugin, new AttackPacketTask(this, packet, event), 0);
		}
		
	}
	
	public void checkReach(Player p, Entity target){
		PlayerData data = PlayerData.getData(p);
		// The move time and tracked-player entry are updated even when a later setting or
		// exemption makes the method return.
		data.lastMoveTime = System.nanoTime();
		// The contains check keeps the player from being added to the tracked list twice.
		if (!core.trackedPlayers.contains(p)) {core.trackedPlayers.add(p);}
		
		boolean checkCreative = settings.getBoolean(strings[10]);
		
		if (!checkCreative) { return; }
		boolean inExempt = PluginMain.exemptPlayers.contains(p.getName());

		if (inExempt) { return; }
		boolean cancel = core.exemptionsEnabled;
		
		if (cancel) {
			if (core.exemptions.hasCombatAbility(p)) { return; }

			cancel = PluginMain.checksPaused;
			if (cancel) { return; }
		}
			cancel = core.exemptionsEnabled;
			if (cancel) {
				if (core.exemptions.hasCombatAbility(p)) { return; }

				cancel = PluginMain.checksPaused;
				if (cancel) { return; }
			}
			if (!(target instanceof LivingEntity)) { return; }
			LivingEntity hit = (LivingEntity) target;
			if (core.ignoredTypes.contains(hit.getType())) { return; }

			Location targetLoc = hit.getLocation(), eyeLoc = p.getEyeLocation();
			// Moves the eye point forward along the look direction by the eye-to-target distance,
			// so it lands on the look ray at the target's range.
			eyeLoc = eyeLoc.add(eyeLoc.getDirection().multiply(PluginMain.getDistance(targetLoc, eyeLoc)));
			// The last argument is 3 for endermen and 2 for every other type.
			double distance = core.measureDistance(eyeLoc, targetLoc, target.getType().equals(EntityType.ENDERMAN) ? 3 : 2);
			if (core.debugPlayers.contains(p.getName())) {
				p.sendMessage(strings[1] + distance);
			}
			double max = this.settings.getDouble(strings[5], 1.8, true);
			// With the default maximum of 1.8, a distance of 2.0 sets a new player's level to 1.0
			// without logging; the next such hit raises it to 2.0 and logs.
			if (distance > max) {
				if (core.reachLevels.containsKey(p.getName())) {
					double level = (Double) core.reachLevels.get(p.getName()) + 1;
					core.reachLevels.put(p.getName(), level);
					this.logger.logViolation(p, strings[4], strings[11], strings[8], level, this.settings.getInt(strings[2], true));
	
				} else {
					core.reachLevels.put(p.getName(), 1.0);
	
				}
			} else if (core.reachLevels.containsKey(p.getName())) {
				// Let the level decay while hits stay within range
				double lowered = (Double) core.reachLevels.get(p.getName()) - this.settings.getDouble(strings[9], true);
				// With a decay of 0.5, a level of 1.0 goes to 0.5, then 0.0, which is kept, then
				// -0.5, which removes the entry.
				core.reachLevels.put(p.getName(), lowered);
				if (lowered < 0.0) {
					core.reachLevels.remove(p.getName());
				}
			}
			
			if (core.debugPlayers.contains(p.getName())) {
				p.sendMessage(strings[7] + core.reachLevels.get(p.getName()));
			}
			// With the default maximum this threshold is 2.7.
			if (distance > (max * 1.5)) {
				if (this.settings.getBoolean(strings[0])) {
					int attackCount = core.getAttackCount(p);
					core.resetAttackCount(p);
				}
			}
	}
}
