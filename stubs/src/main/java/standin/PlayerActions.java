// Stand-in server (not a real Minecraft server): what a simulated player's client does, and how the server answers.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.MovingObjectPositionBlock;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

import org.geysermc.floodgate.FloodgateAPI;
import org.geysermc.floodgate.api.FloodgateApi;

import com.gmail.nossr50.api.AbilityAPI;

// Each action is what a real client and server do for it, in their order: the client's packet goes to the ProtocolLib
// receiving listeners first; if none cancels it, the server fires the Bukkit event; if the event is cancelled the
// server undoes the action (a move is set back with a teleport, a block is put back and re-sent...). A short line is
// printed for each action and its outcome. The stand-in checks what the server itself checks (reach for digging,
// placing and attacking, game mode...), not how fast or how far a player moves: that is the plug-in's work.
final class PlayerActions {
	static final double GRAVITY = 0.08;
	static final double DRAG = 0.98;

	private final StandInServer server;
	private final Set<UUID> bedrockPlayers = new LinkedHashSet<>();
	private final Map<StandInPlayer, Set<String>> abilities = new LinkedHashMap<>();

	PlayerActions(StandInServer server) {
		this.server = server;
	}

	private void print(String line) {
		this.server.print(line);
	}

	private void call(Event event) {
		this.server.pluginManager.callEvent(event);
	}

	// Hands a client packet to the receiving listeners; false (and a line) when one cancelled it.
	private boolean receive(StandInPlayer player, PacketContainer packet) {
		if (this.server.protocol.receiveClientPacket(player, packet)) {
			return true;
		}
		print("[server] " + player.getName() + "'s " + packet.getType().name() + " packet was cancelled");
		return false;
	}

	private static String yesNo(boolean ground) {
		return ground ? "on ground" : "in air";
	}

	// --- joining and leaving ---

	StandInPlayer join(String name, boolean op) {
		StandInPlayer existing = this.server.player(name);
		if (existing != null) {
			print("[server] " + existing.getName() + " is already online");
			return existing;
		}
		StandInWorld world = this.server.world;
		StandInPlayer player = new StandInPlayer(world, world.nextEntityId(), name, world.getSpawnLocation());
		player.op = op;
		world.addEntity(player);
		this.server.players.put(name.toLowerCase(Locale.ROOT), player);
		print("[server] " + name + " joined with entity id " + player.getEntityId() + " at " + StandInServer.fmt(player.loc())
				+ (op ? " (op)" : ""));
		this.server.packets.position(player);
		// Only PlayerJoinEvent is fired; a real server fires AsyncPlayerPreLoginEvent and
		// PlayerLoginEvent before it.
		PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
		call(event);
		if (event.getJoinMessage() != null) {
			print("[broadcast] " + event.getJoinMessage());
		}
		if (!player.isOnline()) {
			return player;
		}
		this.server.packets.updateChunks(player);
		this.server.packets.updateView(player);
		this.server.packets.track(player, null, false);
		confirmTeleport(player);
		return player;
	}

	void quit(StandInPlayer player) {
		if (!player.isOnline()) {
			return;
		}
		PlayerQuitEvent event = new PlayerQuitEvent(player, player.getName() + " left the game");
		call(event);
		if (event.getQuitMessage() != null) {
			print("[broadcast] " + event.getQuitMessage());
		}
		player.online = false;
		this.server.players.remove(player.getName().toLowerCase(Locale.ROOT));
		this.server.world.removeEntity(player);
		this.server.packets.untrack(player);
		print("[server] " + player.getName() + " left");
		this.server.world.unloadUnseen();
	}

	// The server puts the player somewhere (teleport, set-back, respawn): POSITION to the client, ENTITY_TELEPORT to
	// the others, the new chunks and entities; then the client confirms (TELEPORT_ACCEPT and POSITION_LOOK).
	void placeAt(StandInPlayer player, Location to, boolean teleport) {
		Location from = player.loc().clone();
		player.setLoc(to);
		player.onGround = this.server.world.isOnGround(player.loc(), player.width());
		this.server.packets.position(player);
		this.server.packets.track(player, from, teleport);
		this.server.packets.updateView(player);
		this.server.packets.updateChunks(player);
		confirmTeleport(player);
	}

	private void confirmTeleport(StandInPlayer player) {
		if (!player.isOnline()) {
			return;
		}
		PacketContainer accept = new PacketContainer(PacketType.Play.Client.TELEPORT_ACCEPT);
		accept.getIntegers().write(0, player.nextTeleportId - 1);
		this.server.protocol.receiveClientPacket(player, accept);
		Location at = player.loc();
		PacketContainer look = flying(PacketType.Play.Client.POSITION_LOOK, at, player.onGround, true, true);
		this.server.protocol.receiveClientPacket(player, look);
	}

	private static PacketContainer flying(PacketType type, Location at, boolean ground, boolean hasPos, boolean hasLook) {
		PacketContainer packet = new PacketContainer(type);
		packet.getDoubles().write(0, at.getX()).write(1, at.getY()).write(2, at.getZ());
		packet.getFloat().write(0, at.getYaw()).write(1, at.getPitch());
		packet.getBooleans().write(0, ground).write(1, hasPos).write(2, hasLook);
		return packet;
	}

	// --- moving ---

	// The client reports a position and/or facing (POSITION, POSITION_LOOK or LOOK); ground null: worked out from the
	// world. The server then fires PlayerMoveEvent (during which the player is still at from), sets the player back if
	// it is cancelled, follows a changed "to" with a teleport, and otherwise moves the player, works out the fall
	// distance and fall damage, and stops gliding on landing. True when the player ended up where the client said.
	boolean move(StandInPlayer player, Location to, boolean hasPos, boolean hasLook, Boolean ground, boolean quiet) {
		if (!player.isOnline()) {
			return false;
		}
		StandInWorld world = this.server.world;
		boolean onGround = ground != null ? ground : world.isOnGround(to, player.width());
		PacketType type = hasPos ? (hasLook ? PacketType.Play.Client.POSITION_LOOK : PacketType.Play.Client.POSITION)
				: PacketType.Play.Client.LOOK;
		Location from = player.loc().clone();
		Location sent = to.clone();
		if (!hasLook) {
			sent.setYaw(from.getYaw());
			sent.setPitch(from.getPitch());
		}
		if (!hasPos) {
			sent.setX(from.getX());
			sent.setY(from.getY());
			sent.setZ(from.getZ());
		}
		if (!quiet) {
			if (hasPos) {
				print("[server] " + player.getName() + " moves to " + StandInServer.fmt(sent)
						+ (hasLook ? ", yaw " + StandInServer.fmt(sent.getYaw()) + " pitch " + StandInServer.fmt(sent.getPitch()) : "")
						+ " (" + yesNo(onGround) + ")");
			} else {
				print("[server] " + player.getName() + " looks yaw " + StandInServer.fmt(sent.getYaw()) + " pitch "
						+ StandInServer.fmt(sent.getPitch()));
			}
		}
		PacketContainer packet = flying(type, sent, onGround, hasPos, hasLook);
		if (!receive(player, packet)) {
			return false;
		}
		// the server acts on the packet as the listeners left it
		Location target = from.clone();
		if (hasPos) {
			target.setX(packet.getDoubles().read(0));
			target.setY(packet.getDoubles().read(1));
			target.setZ(packet.getDoubles().read(2));
		}
		if (hasLook) {
			target.setYaw(packet.getFloat().read(0));
			target.setPitch(packet.getFloat().read(1));
		}
		boolean packetGround = packet.getBooleans().read(0);
		player.onGround = packetGround;
		int teleports = player.teleports;
		// Fired for every packet; CraftBukkit fires PlayerMoveEvent only after a squared move over
		// 1/256 (1/16 block) or a yaw plus pitch change over 10 degrees since the last one it
		// fired.
		PlayerMoveEvent event = new PlayerMoveEvent(player, from.clone(), target.clone());
		call(event);
		if (!player.isOnline()) {
			return false;
		}
		if (event.isCancelled()) {
			print("[server] " + player.getName() + "'s PlayerMoveEvent was cancelled: back to " + StandInServer.fmt(event.getFrom()));
			player.teleport(event.getFrom());
			return false;
		}
		if (event.getTo() != null && !target.equals(event.getTo())) {
			player.teleport(event.getTo());
			return false;
		}
		if (player.teleports != teleports) {
			return false;
		}
		player.setLoc(target);
		player.velocity = target.toVector().subtract(from.toVector());
		this.server.packets.track(player, from, false);
		if ((from.getBlockX() >> 4) != (target.getBlockX() >> 4) || (from.getBlockZ() >> 4) != (target.getBlockZ() >> 4)) {
			this.server.packets.updateView(player);
			this.server.packets.updateChunks(player);
		}
		fallCheck(player, target.getY() - from.getY(), packetGround);
		if (player.isOnline() && player.gliding && packetGround) {
			EntityToggleGlideEvent glide = new EntityToggleGlideEvent(player, false);
			call(glide);
			if (!glide.isCancelled()) {
				player.gliding = false;
				print("[server] " + player.getName() + " lands and stops gliding");
			}
		}
		return player.isOnline() && player.teleports == teleports;
	}

	// The game's fall distance: it grows while falling, and landing with more than 3 blocks (less jump boost) hurts.
	private void fallCheck(StandInPlayer player, double dy, boolean ground) {
		Material feet = this.server.world.getType(player.loc().getBlockX(), player.loc().getBlockY(), player.loc().getBlockZ());
		if (player.flying || feet == Material.WATER) {
			player.fallDistance = 0;
			return;
		}
		if (player.gliding && dy > -0.5) {
			player.fallDistance = 1.0F;
		}
		if (ground) {
			if (player.fallDistance > 0) {
				float distance = player.fallDistance;
				player.fallDistance = 0;
				int damage = (int) Math.ceil(distance - 3.0 - player.level(PotionEffectType.JUMP));
				if (damage > 0 && !player.allowFlight) {
					damage(player, null, EntityDamageEvent.DamageCause.FALL, damage);
				}
			}
			player.fallDistance = 0;
		} else if (dy < 0) {
			player.fallDistance -= dy;
		}
	}

	// Blocks a tick a player covers on flat ground: walking, sprinting or sneaking, with speed and slowness.
	static double walkSpeed(StandInPlayer player) {
		double speed = player.sneaking ? 0.0647 : player.sprinting ? 0.2806 : 0.2158;
		return speed * (1.0 + 0.2 * player.level(PotionEffectType.SPEED)) * Math.max(0.0, 1.0 - 0.15 * player.level(PotionEffectType.SLOW));
	}

	// A legal walk: one move a tick (a tick passes before each) at the player's walking speed in direction (dx, dz),
	// facing that way; walking off an edge falls as the game does; a wall or a set-back ends the walk.
	void walk(StandInPlayer player, double dx, double dz, int ticks) {
		double length = Math.hypot(dx, dz);
		if (length == 0 || ticks <= 0) {
			print("[server] walk needs a direction and a number of ticks");
			return;
		}
		double nx = dx / length;
		double nz = dz / length;
		double speed = walkSpeed(player);
		float yaw = (float) Math.toDegrees(Math.atan2(-nx, nz));
		print("[server] " + player.getName() + " walks " + StandInServer.fmt(dx) + " " + StandInServer.fmt(dz) + " for " + ticks
				+ " ticks (" + StandInServer.fmt(speed) + " blocks/tick)");
		StandInWorld world = this.server.world;
		double vy = -GRAVITY * DRAG;
		for (int i = 0; i < ticks; i++) {
			this.server.tick();
			if (!player.isOnline()) {
				return;
			}
			Location at = player.loc();
			double x = at.getX() + nx * speed;
			double z = at.getZ() + nz * speed;
			double y = at.getY();
			if (world.collides(x, y, z, player.width(), player.height())) {
				print("[server] " + player.getName() + " walks into a block at " + StandInServer.fmt(x) + " " + StandInServer.fmt(y) + " "
						+ StandInServer.fmt(z) + " and stops");
				break;
			}
			boolean ground;
			Location probe = new Location(world, x, y, z);
			if (world.isOnGround(probe, player.width()) && vy <= 0) {
				ground = true;
				vy = -GRAVITY * DRAG;
			} else {
				double top = world.groundTop(x, y, z, player.width());
				y += vy;
				vy = (vy - GRAVITY) * DRAG;
				ground = y <= top;
				if (ground) {
					y = top;
					vy = -GRAVITY * DRAG;
				}
			}
			Location next = new Location(world, x, y, z, i == 0 ? yaw : at.getYaw(), i == 0 ? 0.0F : at.getPitch());
			if (!move(player, next, true, i == 0, ground, true)) {
				print("[server] " + player.getName() + " stops walking at " + StandInServer.fmt(player.loc()));
				return;
			}
		}
		print("[server] " + player.getName() + " walked to " + StandInServer.fmt(player.loc()) + " (" + yesNo(player.onGround) + ")");
	}

	// A legal jump from the ground: up at 0.42 blocks/tick (more with jump boost), slowed by gravity and drag each
	// tick (a tick passes before each move), until the player is back on the ground.
	void jump(StandInPlayer player) {
		if (!player.onGround) {
			print("[server] " + player.getName() + " is not on the ground and cannot jump");
			return;
		}
		print("[server] " + player.getName() + " jumps");
		airborne(player, 0.42 + 0.1 * player.level(PotionEffectType.JUMP), 200);
	}

	// Falls from height blocks above the ground under the player: the server puts the player there (a teleport), then
	// the player falls tick by tick and lands; more than 3 blocks gives fall damage (EntityDamageEvent FALL).
	void fall(StandInPlayer player, double height) {
		if (height <= 0) {
			print("[server] fall needs a height above 0");
			return;
		}
		Location at = player.loc();
		double top = this.server.world.groundTop(at.getX(), at.getY(), at.getZ(), player.width());
		print("[server] " + player.getName() + " falls from " + StandInServer.fmt(height) + " blocks");
		Location start = new Location(this.server.world, at.getX(), top + height, at.getZ(), at.getYaw(), at.getPitch());
		player.teleport(start);
		player.fallDistance = 0;
		airborne(player, -GRAVITY * DRAG, 2000);
	}

	// Moves the player through the air from its place with vertical speed vy until it lands (or hits a ceiling).
	private void airborne(StandInPlayer player, double vy, int maxTicks) {
		StandInWorld world = this.server.world;
		for (int i = 0; i < maxTicks; i++) {
			this.server.tick();
			if (!player.isOnline()) {
				return;
			}
			Location at = player.loc();
			double top = world.groundTop(at.getX(), at.getY(), at.getZ(), player.width());
			double y = at.getY() + vy;
			vy = (vy - GRAVITY) * DRAG;
			if (vy > -1 && world.collides(at.getX(), y, at.getZ(), player.width(), player.height()) && y > at.getY()) {
				y = at.getY();
				vy = 0;
			}
			boolean ground = y <= top;
			if (ground) {
				y = top;
			}
			Location next = new Location(world, at.getX(), y, at.getZ(), at.getYaw(), at.getPitch());
			if (!move(player, next, true, false, ground, true)) {
				if (!ground) {
					print("[server] " + player.getName() + " is stopped in the air at " + StandInServer.fmt(player.loc()));
				}
				return;
			}
			if (ground) {
				print("[server] " + player.getName() + " lands at " + StandInServer.fmt(player.loc()) + " after " + (i + 1) + " ticks");
				return;
			}
		}
	}

	// --- toggles ---

	void sneak(StandInPlayer player, boolean on) {
		// Fired with no client packet; in the game the toggle comes from the client's
		// ENTITY_ACTION packet, which the receiving listeners see first.
		PlayerToggleSneakEvent event = new PlayerToggleSneakEvent(player, on);
		call(event);
		if (event.isCancelled()) {
			print("[server] " + player.getName() + "'s PlayerToggleSneakEvent was cancelled");
			return;
		}
		player.sneaking = on;
		print("[server] " + player.getName() + (on ? " starts" : " stops") + " sneaking");
	}

	void sprint(StandInPlayer player, boolean on) {
		// As with sneaking, no ENTITY_ACTION packet reaches the listeners before this event.
		PlayerToggleSprintEvent event = new PlayerToggleSprintEvent(player, on);
		call(event);
		if (event.isCancelled()) {
			print("[server] " + player.getName() + "'s PlayerToggleSprintEvent was cancelled");
			return;
		}
		player.sprinting = on;
		print("[server] " + player.getName() + (on ? " starts" : " stops") + " sprinting");
	}

	// Gliding needs an elytra (one is put on) and the player in the air, not flying.
	void glide(StandInPlayer player, boolean on) {
		if (on && !player.elytra) {
			player.elytra = true;
			print("[server] " + player.getName() + " now wears an elytra");
		}
		if (on == player.gliding) {
			print("[server] " + player.getName() + (on ? " is already gliding" : " is not gliding"));
			return;
		}
		if (on && (player.onGround || player.flying)) {
			print("[server] " + player.getName() + " cannot start gliding " + (player.flying ? "while flying" : "on the ground"));
			return;
		}
		// No ENTITY_ACTION (START_FALL_FLYING) packet goes to the listeners first, as it does in
		// the game.
		EntityToggleGlideEvent event = new EntityToggleGlideEvent(player, on);
		call(event);
		if (event.isCancelled()) {
			print("[server] " + player.getName() + "'s EntityToggleGlideEvent was cancelled");
			return;
		}
		player.gliding = on;
		print("[server] " + player.getName() + (on ? " starts" : " stops") + " gliding");
	}

	// Uses a riptide trident (one with Riptide III is put in hand when the hand holds none).
	void riptide(StandInPlayer player) {
		if (player.handType() != Material.TRIDENT || player.hand.getEnchantmentLevel(Enchantment.RIPTIDE) <= 0) {
			ItemStack trident = new ItemStack(Material.TRIDENT);
			trident.addUnsafeEnchantment(Enchantment.RIPTIDE, 3);
			player.hand = trident;
			print("[server] " + player.getName() + " now holds a trident with Riptide III");
		}
		// Fired anywhere and with no push: the game lets a player riptide only in water or rain,
		// and launches the player along the look.
		call(new PlayerRiptideEvent(player, player.hand));
		player.riptideTicks = 20;
		print("[server] " + player.getName() + " riptides (level " + player.hand.getEnchantmentLevel(Enchantment.RIPTIDE) + ")");
	}

	// Looses a bow drawn to a force of 0..1 (a bow is put in hand when the hand holds none): EntityShootBowEvent, then
	// unless cancelled an arrow flies from the eyes along the look at 3 blocks/tick times the force.
	void bow(StandInPlayer player, float force) {
		if (player.handType() != Material.BOW) {
			player.hand = new ItemStack(Material.BOW);
			print("[server] " + player.getName() + " now holds a bow");
		}
		EntityShootBowEvent event = new EntityShootBowEvent(player, player.hand, force);
		call(event);
		if (event.isCancelled()) {
			print("[server] " + player.getName() + "'s EntityShootBowEvent was cancelled");
			return;
		}
		Location eye = player.getEyeLocation();
		StandInEntity arrow = (StandInEntity) this.server.world.spawnEntity(eye, EntityType.ARROW);
		arrow.velocity = eye.getDirection().multiply(3.0 * force);
		print("[server] " + player.getName() + " shoots " + arrow.label() + " with force " + force);
	}

	// on: the server allows flight and the client starts flying (ABILITIES); off: the server takes flight away.
	void fly(StandInPlayer player, boolean on) {
		if (on) {
			player.allowFlight = true;
			PacketContainer packet = new PacketContainer(PacketType.Play.Client.ABILITIES);
			packet.getBooleans().write(0, true);
			print("[server] " + player.getName() + " may fly and starts flying");
			// No PlayerToggleFlightEvent is fired; CraftBukkit fires it when an abilities packet
			// starts flight that the player is allowed.
			if (receive(player, packet)) {
				player.flying = true;
			}
		} else {
			player.allowFlight = false;
			player.flying = false;
			print("[server] " + player.getName() + " may no longer fly");
		}
	}

	void gamemode(StandInPlayer player, GameMode mode) {
		if (player.getGameMode() == mode) {
			print("[server] " + player.getName() + " is already in " + mode);
			return;
		}
		player.setGameMode(mode);
	}

	void effect(StandInPlayer player, PotionEffectType type, int amplifier, int ticks) {
		player.addEffect(type, amplifier, ticks);
		print("[server] " + player.getName() + " gets " + type.getName() + " amplifier " + amplifier + " for " + ticks + " ticks");
	}

	// The server sets the player's velocity: PlayerVelocityEvent, then (unless cancelled) ENTITY_VELOCITY.
	void velocity(StandInPlayer player, Vector velocity) {
		print("[server] " + player.getName() + " gets velocity " + velocity);
		PlayerVelocityEvent event = new PlayerVelocityEvent(player, velocity.clone());
		call(event);
		if (event.isCancelled()) {
			print("[server] " + player.getName() + "'s PlayerVelocityEvent was cancelled");
			return;
		}
		player.velocity = event.getVelocity().clone();
		this.server.packets.velocity(player);
	}

	// --- combat ---

	static double attackDamage(StandInPlayer player) {
		double damage;
		switch (player.handType()) {
		case DIAMOND_SWORD:
			damage = 7;
			break;
		case IRON_SWORD:
			damage = 6;
			break;
		case DIAMOND_PICKAXE:
			damage = 5;
			break;
		case TRIDENT:
			damage = 9;
			break;
		default:
			damage = 1;
		}
		int sharpness = player.hand == null ? 0 : player.hand.getEnchantmentLevel(Enchantment.DAMAGE_ALL);
		if (sharpness > 0) {
			damage += 0.5 * sharpness + 0.5;
		}
		return damage + 3.0 * player.level(PotionEffectType.INCREASE_DAMAGE);
	}

	// USE_ENTITY (ATTACK), then ARM_ANIMATION; the server then checks the target (there, not the attacker, within
	// 6 blocks) and fires EntityDamageByEntityEvent ENTITY_ATTACK; the damage is dealt unless cancelled, with knockback.
	void attack(StandInPlayer player, int entityId) {
		StandInEntity target = this.server.world.getEntity(entityId);
		print("[server] " + player.getName() + " attacks " + (target == null ? "entity " + entityId : target.label()));
		PacketContainer use = new PacketContainer(PacketType.Play.Client.USE_ENTITY);
		use.getIntegers().write(0, entityId);
		use.getEntityUseActions().write(0, EnumWrappers.EntityUseAction.ATTACK);
		use.getBooleans().write(0, player.sneaking);
		boolean passed = receive(player, use);
		// CraftBukkit also fires PlayerAnimationEvent for the swing; here only the packet
		// listeners see it.
		if (this.server.protocol.receiveClientPacket(player, new PacketContainer(PacketType.Play.Client.ARM_ANIMATION))) {
			player.lastSwingTick = this.server.currentTick;
		}
		if (!passed || !player.isOnline()) {
			return;
		}
		target = this.server.world.getEntity(use.getIntegers().read(0));
		if (target == null || target.isDead()) {
			print("[server] no entity " + use.getIntegers().read(0) + " to attack");
			return;
		}
		if (target == player || player.getGameMode() == GameMode.SPECTATOR) {
			print("[server] " + player.getName() + " cannot attack " + target.label());
			return;
		}
		if (player.loc().distanceSquared(target.loc()) >= 36.0) {
			print("[server] " + player.getName() + "'s attack on " + target.label() + " is ignored: too far away");
			return;
		}
		if (!(target instanceof StandInLivingEntity)) {
			print("[server] " + target.label() + " cannot be hurt");
			return;
		}
		StandInLivingEntity victim = (StandInLivingEntity) target;
		if (damage(victim, player, EntityDamageEvent.DamageCause.ENTITY_ATTACK, attackDamage(player)) && !victim.isDead()) {
			knockback(victim, player);
		}
	}

	// The game's knockback: away from the attacker at 0.4, and up 0.4 when on the ground.
	private void knockback(StandInLivingEntity victim, StandInEntity attacker) {
		double dx = attacker.loc().getX() - victim.loc().getX();
		double dz = attacker.loc().getZ() - victim.loc().getZ();
		double length = Math.hypot(dx, dz);
		if (length < 1.0E-4) {
			return;
		}
		Vector old = victim.velocity;
		// Sprinting, the Knockback enchantment and knockback resistance are left out; the game
		// adds to or scales the push by them.
		Vector knock = new Vector(old.getX() / 2 - dx / length * 0.4,
				victim.onGround ? Math.min(0.4, old.getY() / 2 + 0.4) : old.getY(), old.getZ() / 2 - dz / length * 0.4);
		if (victim instanceof StandInPlayer) {
			velocity((StandInPlayer) victim, knock);
		} else {
			victim.velocity = knock;
			this.server.packets.velocity(victim);
		}
	}

	// Fires EntityDamageEvent (EntityDamageByEntityEvent with a damager); unless cancelled the health drops and at 0
	// the entity dies. Players in creative or spectator are not hurt (no event). True when the damage was dealt.
	boolean damage(StandInLivingEntity target, Entity damager, EntityDamageEvent.DamageCause cause, double amount) {
		if (target.isDead()) {
			return false;
		}
		if (target instanceof StandInPlayer && cause != EntityDamageEvent.DamageCause.VOID) {
			GameMode mode = ((StandInPlayer) target).getGameMode();
			if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) {
				print("[server] " + target.label() + " is in " + mode + " and takes no " + cause + " damage");
				return false;
			}
		}
		EntityDamageEvent event = damager != null ? new EntityDamageByEntityEvent(damager, target, cause, amount)
				: new EntityDamageEvent(target, cause, amount);
		call(event);
		if (event.isCancelled()) {
			print("[server] " + cause + " damage to " + target.label() + " was cancelled");
			return false;
		}
		// The damage is taken whole and at once: the game lowers it for armor, Resistance and
		// absorption, and limits hits during the invulnerability ticks after one.
		double dealt = Math.max(0.0, event.getDamage());
		target.setHealthQuietly(Math.max(0.0, target.getHealth() - dealt));
		print("[server] " + target.label() + " takes " + StandInServer.fmt(dealt) + " " + cause + " damage, health "
				+ StandInServer.fmt(target.getHealth()));
		if (target.getHealth() <= 0) {
			die(target);
		}
		return true;
	}

	// EntityDeathEvent; a mob is removed, a player respawns at once at the world's spawn with full health.
	void die(StandInLivingEntity entity) {
		if (entity.isDead()) {
			return;
		}
		entity.dead = true;
		print("[server] " + entity.label() + " died");
		// A plain EntityDeathEvent, even for a player: the game fires PlayerDeathEvent, and
		// respawning waits for the client and fires PlayerRespawnEvent.
		call(new EntityDeathEvent(entity, new ArrayList<>()));
		if (entity instanceof StandInPlayer) {
			StandInPlayer player = (StandInPlayer) entity;
			player.dead = false;
			player.setHealthQuietly(player.getMaxHealth());
			player.fallDistance = 0;
			player.fireTicks = 0;
			player.gliding = false;
			player.velocity = new Vector();
			player.clearEffects();
			if (player.isOnline()) {
				print("[server] " + player.getName() + " respawns");
				player.teleport(this.server.world.getSpawnLocation());
			}
		} else {
			entity.dead = false;
			entity.remove();
		}
	}

	// --- blocks ---

	// The face of block (x, y, z) that looks toward the player's eyes.
	private static EnumWrappers.Direction faceToward(StandInPlayer player, int x, int y, int z) {
		Location eye = player.getEyeLocation();
		double dx = eye.getX() - (x + 0.5);
		double dy = eye.getY() - (y + 0.5);
		double dz = eye.getZ() - (z + 0.5);
		if (Math.abs(dy) >= Math.abs(dx) && Math.abs(dy) >= Math.abs(dz)) {
			return dy > 0 ? EnumWrappers.Direction.UP : EnumWrappers.Direction.DOWN;
		}
		if (Math.abs(dx) >= Math.abs(dz)) {
			return dx > 0 ? EnumWrappers.Direction.EAST : EnumWrappers.Direction.WEST;
		}
		return dz > 0 ? EnumWrappers.Direction.SOUTH : EnumWrappers.Direction.NORTH;
	}

	private static int[] offset(EnumWrappers.Direction face) {
		switch (face) {
		case DOWN:
			return new int[] { 0, -1, 0 };
		case UP:
			return new int[] { 0, 1, 0 };
		case NORTH:
			return new int[] { 0, 0, -1 };
		case SOUTH:
			return new int[] { 0, 0, 1 };
		case WEST:
			return new int[] { -1, 0, 0 };
		default:
			return new int[] { 1, 0, 0 };
		}
	}

	// The server's reach rule for blocks: the block's centre within 6 blocks of the player's eyes (as the game measures).
	private static boolean tooFar(StandInPlayer player, BlockPosition pos) {
		double dx = player.loc().getX() - (pos.getX() + 0.5);
		double dy = player.loc().getY() - (pos.getY() + 0.5) + 1.5;
		double dz = player.loc().getZ() - (pos.getZ() + 0.5);
		return dx * dx + dy * dy + dz * dz > 36.0;
	}

	private void resend(StandInPlayer player, int x, int y, int z) {
		this.server.packets.blockChange(player, x, y, z, this.server.world.getType(x, y, z), 0);
	}

	private PacketContainer digPacket(StandInPlayer player, EnumWrappers.PlayerDigType type, int x, int y, int z) {
		PacketContainer packet = new PacketContainer(PacketType.Play.Client.BLOCK_DIG);
		packet.getBlockPositionModifier().write(0, new BlockPosition(x, y, z));
		packet.getDirections().write(0, faceToward(player, x, y, z));
		packet.getPlayerDigTypes().write(0, type);
		return packet;
	}

	// BLOCK_DIG start/abort/stop. Start fires PlayerInteractEvent LEFT_CLICK_BLOCK and, in creative, breaks the block
	// at once; stop and abort are only the packet (the "break" line is the stop that completes the block).
	void dig(StandInPlayer player, EnumWrappers.PlayerDigType type, int x, int y, int z) {
		print("[server] " + player.getName() + " digs " + type + " at " + x + " " + y + " " + z);
		PacketContainer packet = digPacket(player, type, x, y, z);
		if (!receive(player, packet)) {
			return;
		}
		BlockPosition pos = packet.getBlockPositionModifier().read(0);
		if (tooFar(player, pos)) {
			print("[server] " + player.getName() + " is too far away to dig at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
			resend(player, pos.getX(), pos.getY(), pos.getZ());
			return;
		}
		if (packet.getPlayerDigTypes().read(0) != EnumWrappers.PlayerDigType.START_DESTROY_BLOCK) {
			return;
		}
		Block block = this.server.world.getBlockAt(pos.getX(), pos.getY(), pos.getZ());
		PlayerInteractEvent event = new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, player.hand, block);
		call(event);
		if (event.isCancelled()) {
			print("[server] " + player.getName() + "'s PlayerInteractEvent was cancelled");
			resend(player, pos.getX(), pos.getY(), pos.getZ());
			return;
		}
		if (player.getGameMode() == GameMode.CREATIVE) {
			finishBreak(player, block);
		}
	}

	// BLOCK_DIG stop, then the server breaks the block: BlockBreakEvent; air unless cancelled (then the block is re-sent).
	void breakBlock(StandInPlayer player, int x, int y, int z) {
		print("[server] " + player.getName() + " breaks the block at " + x + " " + y + " " + z);
		PacketContainer packet = digPacket(player, EnumWrappers.PlayerDigType.STOP_DESTROY_BLOCK, x, y, z);
		if (!receive(player, packet)) {
			return;
		}
		BlockPosition pos = packet.getBlockPositionModifier().read(0);
		if (tooFar(player, pos)) {
			print("[server] " + player.getName() + " is too far away to break the block at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
			resend(player, pos.getX(), pos.getY(), pos.getZ());
			return;
		}
		// Breaks at once with no check of the time since START_DESTROY_BLOCK; the game refuses a
		// stop that comes well before the block could be mined.
		finishBreak(player, this.server.world.getBlockAt(pos.getX(), pos.getY(), pos.getZ()));
	}

	private void finishBreak(StandInPlayer player, Block block) {
		Material was = block.getType();
		if (was.isAir()) {
			print("[server] there is no block at " + block.getX() + " " + block.getY() + " " + block.getZ());
			return;
		}
		if (player.getGameMode() == GameMode.ADVENTURE || player.getGameMode() == GameMode.SPECTATOR) {
			print("[server] " + player.getName() + " cannot break blocks in " + player.getGameMode());
			resend(player, block.getX(), block.getY(), block.getZ());
			return;
		}
		BlockBreakEvent event = new BlockBreakEvent(block, player);
		call(event);
		if (event.isCancelled()) {
			print("[server] " + player.getName() + "'s BlockBreakEvent was cancelled: the " + was + " stays");
			resend(player, block.getX(), block.getY(), block.getZ());
			return;
		}
		this.server.world.setType(block.getX(), block.getY(), block.getZ(), Material.AIR, true);
		print("[server] " + player.getName() + " broke " + was + " at " + block.getX() + " " + block.getY() + " " + block.getZ());
	}

	// The block a new block at (x, y, z) is placed against: a solid neighbour (below first), else the one below.
	private int[] against(int x, int y, int z) {
		int[][] around = { { 0, -1, 0 }, { -1, 0, 0 }, { 1, 0, 0 }, { 0, 0, -1 }, { 0, 0, 1 }, { 0, 1, 0 } };
		for (int[] d : around) {
			if (this.server.world.isSolid(x + d[0], y + d[1], z + d[2])) {
				return new int[] { x + d[0], y + d[1], z + d[2] };
			}
		}
		return new int[] { x, y - 1, z };
	}

	private static EnumWrappers.Direction faceFrom(int[] against, int x, int y, int z) {
		int dx = x - against[0];
		int dy = y - against[1];
		int dz = z - against[2];
		if (dy > 0) {
			return EnumWrappers.Direction.UP;
		}
		if (dy < 0) {
			return EnumWrappers.Direction.DOWN;
		}
		if (dx > 0) {
			return EnumWrappers.Direction.EAST;
		}
		if (dx < 0) {
			return EnumWrappers.Direction.WEST;
		}
		return dz > 0 ? EnumWrappers.Direction.SOUTH : EnumWrappers.Direction.NORTH;
	}

	private static PacketContainer useItem(BlockPosition clicked, EnumWrappers.Direction face) {
		int[] d = offset(face);
		Vector hit = new Vector(clicked.getX() + 0.5 + d[0] * 0.5, clicked.getY() + 0.5 + d[1] * 0.5, clicked.getZ() + 0.5 + d[2] * 0.5);
		PacketContainer packet = new PacketContainer(PacketType.Play.Client.USE_ITEM);
		packet.getMovingBlockPositions().write(0, new MovingObjectPositionBlock(clicked, hit, face, false));
		packet.getLongs().write(0, System.currentTimeMillis());
		return packet;
	}

	// Holding the block, the player clicks the block it is placed against (USE_ITEM); the server fires
	// PlayerInteractEvent RIGHT_CLICK_BLOCK, sets the block where there was air (or a liquid), fires BlockPlaceEvent
	// and puts the old block back if that is cancelled.
	void place(StandInPlayer player, int x, int y, int z, Material type) {
		player.hand = new ItemStack(type);
		int[] a = against(x, y, z);
		EnumWrappers.Direction face = faceFrom(a, x, y, z);
		print("[server] " + player.getName() + " places " + type + " at " + x + " " + y + " " + z + " (against " + a[0] + " " + a[1]
				+ " " + a[2] + ", face " + face + ")");
		PacketContainer packet = useItem(new BlockPosition(a[0], a[1], a[2]), face);
		if (!receive(player, packet)) {
			return;
		}
		MovingObjectPositionBlock click = packet.getMovingBlockPositions().read(0);
		BlockPosition clicked = click.getBlockPosition();
		int[] d = offset(click.getDirection());
		int tx = clicked.getX() + d[0];
		int ty = clicked.getY() + d[1];
		int tz = clicked.getZ() + d[2];
		if (tooFar(player, clicked)) {
			print("[server] " + player.getName() + " is too far away to place at " + tx + " " + ty + " " + tz);
			resend(player, tx, ty, tz);
			return;
		}
		StandInWorld world = this.server.world;
		Block againstBlock = world.getBlockAt(clicked.getX(), clicked.getY(), clicked.getZ());
		PlayerInteractEvent interact = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, player.hand, againstBlock);
		call(interact);
		if (interact.isCancelled()) {
			print("[server] " + player.getName() + "'s PlayerInteractEvent was cancelled: nothing placed");
			resend(player, tx, ty, tz);
			return;
		}
		Block target = world.getBlockAt(tx, ty, tz);
		Material there = target.getType();
		// Only air, water and lava are replaced here; the game also places into replaceable blocks
		// such as tall grass.
		if (!(there.isAir() || there == Material.WATER || there == Material.LAVA)) {
			print("[server] there is already " + there + " at " + tx + " " + ty + " " + tz);
			resend(player, tx, ty, tz);
			return;
		}
		if (player.getGameMode() == GameMode.ADVENTURE || player.getGameMode() == GameMode.SPECTATOR) {
			print("[server] " + player.getName() + " cannot place blocks in " + player.getGameMode());
			resend(player, tx, ty, tz);
			return;
		}
		BlockState replaced = target.getState();
		world.setType(tx, ty, tz, type, false);
		BlockPlaceEvent event = new BlockPlaceEvent(target, replaced, againstBlock, player.hand, player, true);
		call(event);
		if (event.isCancelled() || !event.canBuild()) {
			world.setType(tx, ty, tz, replaced.getType(), false);
			print("[server] " + player.getName() + "'s BlockPlaceEvent was cancelled: the " + type + " is taken back");
			resend(player, tx, ty, tz);
			return;
		}
		// The held stack is left whole; in survival the game takes one item from it.
		this.server.packets.blockChanged(tx, ty, tz, type);
		print("[server] " + player.getName() + " placed " + type + " at " + tx + " " + ty + " " + tz);
	}

	// USE_ITEM on the block (on the face toward the player), then PlayerInteractEvent RIGHT_CLICK_BLOCK.
	void use(StandInPlayer player, int x, int y, int z) {
		EnumWrappers.Direction face = faceToward(player, x, y, z);
		print("[server] " + player.getName() + " uses " + (player.hand == null ? "an empty hand" : player.hand.getType().toString())
				+ " on the block at " + x + " " + y + " " + z);
		PacketContainer packet = useItem(new BlockPosition(x, y, z), face);
		if (!receive(player, packet)) {
			return;
		}
		BlockPosition clicked = packet.getMovingBlockPositions().read(0).getBlockPosition();
		if (tooFar(player, clicked)) {
			print("[server] " + player.getName() + " is too far away to use the block at " + clicked.getX() + " " + clicked.getY() + " "
					+ clicked.getZ());
			return;
		}
		Block block = this.server.world.getBlockAt(clicked.getX(), clicked.getY(), clicked.getZ());
		PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, player.hand, block);
		call(event);
		if (event.isCancelled()) {
			print("[server] " + player.getName() + "'s PlayerInteractEvent was cancelled");
		}
	}

	// --- chat, inventory, network ---

	// AsyncPlayerChatEvent (fired as async, on the tick thread); unless cancelled the line is printed "[chat] <name> message".
	void chat(StandInPlayer player, String message) {
		AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message, new LinkedHashSet<>(this.server.onlinePlayers()));
		call(event);
		if (event.isCancelled()) {
			print("[server] " + player.getName() + "'s chat message was cancelled: " + message);
			return;
		}
		print("[chat] <" + player.getName() + "> " + event.getMessage());
	}

	// SET_CREATIVE_SLOT (hotbar slot 36); in creative the server fires InventoryCreativeEvent and, unless cancelled,
	// the item is in the player's hand. Outside creative the server ignores the packet.
	void creative(StandInPlayer player, ItemStack item) {
		print("[server] " + player.getName() + " takes " + item + " from the creative inventory");
		// Only the slot is written: the item never enters the packet, so listeners cannot see or
		// change it, while the game's packet carries the item stack.
		PacketContainer packet = new PacketContainer(PacketType.Play.Client.SET_CREATIVE_SLOT);
		packet.getIntegers().write(0, 36);
		if (!receive(player, packet)) {
			return;
		}
		if (player.getGameMode() != GameMode.CREATIVE) {
			print("[server] " + player.getName() + " is not in creative: the creative inventory packet is ignored");
			return;
		}
		InventoryCreativeEvent event = new InventoryCreativeEvent(player, packet.getIntegers().read(0), item);
		call(event);
		if (event.isCancelled()) {
			print("[server] " + player.getName() + "'s InventoryCreativeEvent was cancelled");
			return;
		}
		player.hand = event.getCursor();
		print("[server] " + player.getName() + " holds " + player.hand);
	}

	// The client answers a KEEP_ALIVE (id null: the last one it was sent).
	void keepAlive(StandInPlayer player, Long id) {
		if (id == null) {
			id = player.lastKeepAlive;
			if (id == null) {
				print("[server] " + player.getName() + " has not been sent a KEEP_ALIVE yet");
				return;
			}
		}
		print("[server] " + player.getName() + " answers KEEP_ALIVE " + id);
		PacketContainer packet = new PacketContainer(PacketType.Play.Client.KEEP_ALIVE);
		packet.getLongs().write(0, id);
		if (!receive(player, packet)) {
			return;
		}
		long answered = packet.getLongs().read(0);
		if (player.lastKeepAlive != null && answered == player.lastKeepAlive) {
			long ping = (System.nanoTime() - player.lastKeepAliveNanos) / 1_000_000L;
			print("[server] " + player.getName() + "'s ping is " + ping + " ms");
		} else {
			// A real server disconnects a player whose answer is not the id it is waiting for;
			// here only a line is printed.
			print("[server] " + player.getName() + "'s KEEP_ALIVE " + answered + " is not the last one sent ("
					+ player.lastKeepAlive + ")");
		}
	}

	// The client answers a TRANSACTION (accepted).
	void transaction(StandInPlayer player, int window, short action) {
		print("[server] " + player.getName() + " answers TRANSACTION window " + window + " action " + action);
		PacketContainer packet = new PacketContainer(PacketType.Play.Client.TRANSACTION);
		packet.getIntegers().write(0, window);
		packet.getShorts().write(0, action);
		packet.getBooleans().write(0, true);
		receive(player, packet);
	}

	// --- the other plug-ins' state kept on players ---

	// May come before the player joins (by name, as his offline UUID): Floodgate knows him from the connection on.
	void bedrock(String name) {
		// Floodgate gives an unlinked Bedrock player a UUID made from the Bedrock account's id,
		// not this offline-mode UUID.
		UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
		FloodgateAPI.addBedrockPlayer(uuid);
		FloodgateApi.addBedrockPlayer(uuid);
		this.bedrockPlayers.add(uuid);
		print("[server] " + name + " is a Bedrock (Floodgate) player");
	}

	void ability(StandInPlayer player, String ability, boolean on) {
		AbilityAPI.setActive(player, ability, on);
		Set<String> active = this.abilities.computeIfAbsent(player, p -> new LinkedHashSet<>());
		if (on) {
			active.add(ability);
		} else {
			active.remove(ability);
		}
		print("[server] " + player.getName() + "'s mcMMO ability " + ability + " is " + (on ? "on" : "off"));
	}

	// At stop: the Floodgate and mcMMO marks set by this server are taken back.
	void forgetPlayers() {
		for (UUID uuid : this.bedrockPlayers) {
			FloodgateAPI.removeBedrockPlayer(uuid);
			FloodgateApi.removeBedrockPlayer(uuid);
		}
		this.bedrockPlayers.clear();
		for (Map.Entry<StandInPlayer, Set<String>> entry : this.abilities.entrySet()) {
			for (String ability : entry.getValue()) {
				AbilityAPI.setActive(entry.getKey(), ability, false);
			}
		}
		this.abilities.clear();
	}
}
