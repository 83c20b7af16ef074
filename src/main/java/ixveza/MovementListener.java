/*
 * Vertical-movement check for players: on each move it decides whether to skip the check,
 * otherwise compares the new height with a stored baseline location in logger.lastLocations and
 * flags rises above an allowed amount. Repeated flags raise a per-player violation level; once it
 * reaches the configured maximum the player is set back to the baseline, optionally dropped to the
 * ground below it and damaged by that drop. recordLocation and teleportBack are the helpers that
 * move the baseline and teleport, and the static block fills the string table for setting keys and
 * messages before any instance exists.
 */
package ixveza;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class MovementListener extends Module implements Listener {

	/**
	 * Points at the most recently constructed listener; only the constructor writes it.
	 */
	public static MovementListener instance;
	// set while the per-tick re-check (StaminaTask) hands this listener a move of its own
	public boolean lastReach;

	public MovementListener(String name, String description) {
		super(name, description, strings16[1]);
		super.register(this);
		instance = this;
	}

	@Override
	public void onSetup() {
		
	}

	@Override
	public void onDisable() {
		// Only detaches from move events; the per-player maps held by logger keep their entries.
		PlayerMoveEvent.getHandlerList().unregister(this);
	}


	@Override
	public void onPlayer(Player player) {
		
	}
	
	@EventHandler
	public void onPlayerMove(PlayerMoveEvent event){
		Player player = event.getPlayer();
		Location playerLocationCache = player.getLocation();
		// Runs before the exemption checks, so a player standing above their stored ground
		// position loses it even while exempt.
		if(player.isOnGround() && logger.groundPositions.containsKey(player.getName())
				&& player.getLocation().getY() > logger.groundPositions.get(player.getName()).getY()){
			logger.groundPositions.remove(player.getName());
		}
		if(isExemptPlayer(player))return;
		if(!PluginMain.retainedPlayers.contains(player.getName())){
			if(logger.groundPositions.containsKey(player.getName()))logger.groundPositions.remove(player.getName());
			if(logger.groundMarkers.containsKey(player.getName()))logger.groundMarkers.remove(player.getName());
		}
		if(settings.hasValue(strings16[4]) && !settings.getBoolean(strings16[5]))return;
		PlayerData data = PlayerData.getData(player);
		Vector movementVector = event.getTo().toVector();
		// Only moves farther than the square root of 0.12, about 0.35 blocks, from the stored
		// vector replace it.
		if(movementVector.distanceSquared(data.lastDeltaVector) > 0.12)data.lastDeltaVector = movementVector;
		// damageTime here still holds the value written on the previous move, since it is
		// refreshed further down on every move that gets past the early returns.
		boolean cancel =  (data.loginTicks > 0 || data.lastLogin >= data.damageTime );
		cancel |= PluginMain.isPlayerExempt(player);
		cancel |= player.isDead();
		cancel |= logger.isExempt(player);
		cancel |= logger.hasBypass(player);
		cancel |= player.isFlying();
		// set back one block higher when the player needs a raised set back
		boolean raiseSetBack = false;
		if((logger.hasMovementExemption(player) && !logger.hasExemptionOverride(player)) || logger.hasForcedExemption(player)){
			cancel = true;
			if(logger.needsRaisedSetBack(player))raiseSetBack = true;
		}
		cancel |= player.getGameMode().getValue() == 3;
		cancel |= logger.isIgnored(player,true);
		// Skips the check while less than two intervals have passed since lastCheckTime.
		cancel |= (data.lastCheckTime+intervalNanos*2)>System.nanoTime();
		cancel |= player.getLocation().add(0, -0.5, 0).getBlock().equals(data.targetBlock);
		logger.lastLocations.containsKey(player.getName());
		// Without a stored ground position headY is 0, so the below-ground cancel then only fires
		// for targets under Y 0.
		double headY = logger.groundPositions.containsKey(player.getName()) ? logger.groundPositions.get(player.getName()).getY():0;
		double toY = event.getTo().getY();
		if(toY < headY){
			cancel = true;
			if(PluginMain.debugPlayers.contains(player.getName())){
				player.sendMessage(strings16[13]+headY);
			}
		}
		data.damageTime = logger.getTime();
		// A skipped move still moves the baseline to the from location, so a later check measures
		// rise from where the skip ended rather than an older point.
		if(cancel){
			if(raiseSetBack){
				recordLocation(player, event.getFrom().add(0, 1, 0));
				return;
			}
			recordLocation(player, event.getFrom());
			return;
		}else{
			Location lastLocation;
			// The first checked move only stores a baseline; rises are measured from the next move
			// on.
			if(!logger.lastLocations.containsKey(player.getName())){
				logger.lastLocations.put(player.getName(), playerLocationCache);
				return;
			}
			lastLocation = logger.lastLocations.get(player.getName());
			Location playerLocation = event.getTo();
			double predictedMovement = 1.5;
			// Allowed rise is the setting (default 1.3), times 2.5 during lag, plus 1.1 per jump
			// boost level; Jump II (amplifier 1) gives 1.3 + 2.2 = 3.5, or 3.25 + 2.2 = 5.45 while
			// lagging.
			predictedMovement = settings.getDouble(strings16[2], 1.3);
			if(PluginMain.lagTicks > 0){
				predictedMovement *= 2.5;
			}
			double jumpHeight = 0;
			for(PotionEffect pot : player.getActivePotionEffects()){
				if(pot.getType().equals(PotionEffectType.JUMP)){
					jumpHeight = (pot.getAmplifier()+1);
					if(PluginMain.debugPlayers.contains(player.getName())){
						player.sendMessage(strings16[9] + jumpHeight);
					}
				}
			}
			// The largest boost seen is kept until a move that does not climb clears it, so the
			// allowance outlasts an effect ending mid-jump.
			if(jumpHeight > data.jumpBoost)data.jumpBoost = jumpHeight;
			predictedMovement += 1.1 * data.jumpBoost;
			
			if(PluginMain.debugPlayers.contains(player.getName()))player.sendMessage(strings16[6] + (playerLocation.getY()-lastLocation.getY()) + strings16[19] + playerLocationCache.getY());
			// The rise is measured against the stored baseline, not the previous tick, so several
			// small climbs add up while the baseline is held.
			if(playerLocation.getY()>lastLocation.getY()+predictedMovement){
				logger.markBlock(playerLocation.getBlock().getLocation());
				double rise = playerLocation.getY()-lastLocation.getY();
				if(rise > predictedMovement){
					if(playerLocation.getY() > headY){
						if(!logger.hasMovementExemption(player)){
							if(PluginMain.debugPlayers.contains(player.getName()))player.sendMessage(strings16[16]+predictedMovement+strings16[10]+(playerLocation.getY()-lastLocation.getY()));
							
							if(PluginMain.debugPlayers.contains(player.getName()))player.sendMessage(strings16[12]+headY+strings16[0]+event.getTo().getY());
							
							if(PluginMain.debugPlayers.contains(player.getName()))player.sendMessage("");
							
							// On a player's first flag the map gets 1.0 but level stays 0 and
							// nothing is logged; from the second flag on, level is the stored
							// value plus one and is logged.
							double level = 0;
							if(logger.violationLevels.containsKey(player.getName())){
								level = logger.violationLevels.get(player.getName())+1.0;
								logger.violationLevels.put(player.getName(), level);
								logger.logViolation(player, strings16[7], strings16[20],
										logger.isValidLocation(player.getLocation(), player) ? strings16[15] : strings16[18], level, settings.getDouble(strings16[17], true));
							}else logger.violationLevels.put(player.getName(), 1.0);
							
							
							if(PluginMain.debugPlayers.contains(player.getName()))player.sendMessage("");
							int maxViolations = settings.getInt(strings16[3]);
							if(PluginMain.debugPlayers.contains(player.getName()))player.sendMessage(strings16[11]+level+strings16[14]+maxViolations);
							// With a maximum of 3, the third flag stores level 3.0 and triggers
							// the set back.
							if(level >= maxViolations){
								if(PluginMain.debugPlayers.contains(player.getName()))player.sendMessage("");
								Location setBackLocation = lastLocation.clone();
								// Drops the target to the ground below the baseline when that
								// ground is not above it; the damage then equals the drop, for
								// example baseline Y 70 and ground 64 gives 6.
								if(settings.getBoolean(strings16[21], true)){
									Location groundLocation = logger.getGroundLocation(lastLocation);
									if(groundLocation.getY() <= lastLocation.getY())setBackLocation.setY(groundLocation.getY());
								}else{
									setBackLocation.add(0, 0, 0);
								}
								setBackLocation.setDirection(lastLocation.getDirection());
								double damage = Math.abs(setBackLocation.getY()-lastLocation.getY());
								if(damage > 0 && settings.getBoolean(strings16[8], true) && !logger.isProtected(player))player.damage(damage);
								teleportBack(player , setBackLocation.clone(),strings16[20]);
								// Makes the set back spot the new baseline so the next move is
								// measured from there.
								recordLocation(player, setBackLocation.clone());
							}
						}
					}
				}
			}
			// The baseline only advances when the player is on a safe block or in liquid, or is
			// below headY; otherwise it stays put and the measured rise keeps growing.
			boolean inwater = logger.isOnSafeBlock(player, playerLocationCache, logger.safeBlocks) || logger.isInLiquid(playerLocationCache, true);
			if(!inwater && event.getTo().getY()>=headY)return;
			logger.lastLocations.put(player.getName(), playerLocationCache);
			// Clears the remembered jump boost once a move does not rise; only reached when the
			// baseline was advanced.
			if(event.getTo().getY() <= event.getFrom().getY())data.jumpBoost = 0;
		}
	}

	/**
	 * Overwrites the baseline the rise check measures from.
	 */
	public void recordLocation(Player player, Location setBackLocation) {
		logger.lastLocations.put(player.getName(), setBackLocation);
	}

	public void teleportBack(Player player, Location setBackLocation, String rule) {
		// Delegates to the logger's set back with the rule name and a true flag.
		logger.setBack(player, setBackLocation, rule, true);
	}
	
	/**
	 * Setting keys and message texts read by index throughout the listener; filled once by the
	 * static block below.
	 */
	private static final String[] strings16;
	// decodes the string table used for settings keys and messages
	static {
		String[] decoded = new String[22];
		int count = 0;
		String data = "";
		int length = data.length();
		int segmentLength = 4;
		int position = -1;
		int key = 3;
		boolean firstSection = true;
		// Each pass takes one segment of the current section, XORs every char with key XOR a mask
		// picked by index mod 7, and interns the result into the next slot; the char after a
		// segment gives the next segment's length. When the first section ends, a second is read
		// with its own start length and key, and the loop stops after that one.
		while (length > 0) {
			position++;
			char[] chars = data.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 12;
					break;
				case 1:
					mask = 5;
					break;
				case 2:
					mask = 32;
					break;
				case 3:
					mask = 79;
					break;
				case 4:
					mask = 101;
					break;
				case 5:
					mask = 95;
					break;
				default:
					mask = 124;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((position += segmentLength) < length) {
				segmentLength = data.charAt(position);
				continue;
			}
			if (!firstSection) {
				break;
			}
			firstSection = false;
			data = "";
			length = data.length();
			segmentLength = 6;
			position = -1;
			key = 60;
		}
		strings16 = decoded;
	}
}
