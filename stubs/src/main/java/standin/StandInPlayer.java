// Stand-in server (not a real Minecraft server): a simulated player, driven by console lines.
package standin;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

// The server's side of a connected player: position, flags, game mode, permissions, the item in hand and whether an
// elytra is worn. Messages to the player are printed "[to <name>] ...", kicks "[kick <name>] ...", teleports
// "[teleport <name>] x y z"; the packets sent to it are printed "[packet <name>] ..." after "packets <name> on".
public class StandInPlayer extends StandInLivingEntity implements Player {
	private final String name;
	boolean online = true;
	boolean op;
	final Set<String> permissions = new HashSet<>();
	private GameMode gameMode = GameMode.SURVIVAL;
	boolean allowFlight;
	boolean flying;
	boolean sneaking;
	boolean sprinting;
	int riptideTicks;
	boolean elytra;
	ItemStack hand;
	private float flySpeed = 0.1F;
	// the id of the last KEEP_ALIVE the client was sent, and when (System.nanoTime)
	Long lastKeepAlive;
	long lastKeepAliveNanos;
	int nextTeleportId = 1;
	// counts the server's teleports of this player, so a sequence of moves sees a set-back
	int teleports;
	// entity ids this player's client has been sent (spawned), and the chunks it has
	final Set<Integer> tracked = new HashSet<>();
	final Set<Long> sentChunks = new HashSet<>();

	StandInPlayer(StandInWorld world, int id, String name, Location location) {
		super(world, id, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)),
				EntityType.PLAYER, location);
		this.name = name;
	}

	// True after "packets <name> on" (which may come before the player joins).
	boolean printPackets() {
		return this.server.packetWatch.contains(this.name.toLowerCase(java.util.Locale.ROOT));
	}

	@Override
	String label() {
		return this.name;
	}

	@Override
	double width() {
		return 0.6;
	}

	@Override
	double height() {
		return this.gliding ? 0.6 : this.sneaking ? 1.5 : 1.8;
	}

	@Override
	double eyeHeight() {
		return this.gliding ? 0.4 : this.sneaking ? 1.27 : 1.62;
	}

	@Override
	double baseValue(Attribute attribute) {
		switch (attribute) {
		case GENERIC_MAX_HEALTH:
			return 20.0;
		case GENERIC_MOVEMENT_SPEED:
			return 0.1;
		case GENERIC_ATTACK_SPEED:
			return 4.0;
		default:
			return Double.NaN;
		}
	}

	@Override
	double attributeValue(Attribute attribute, double base) {
		switch (attribute) {
		case GENERIC_MOVEMENT_SPEED:
			return super.attributeValue(attribute, base) * (this.sprinting ? 1.3 : 1.0);
		case GENERIC_ATTACK_SPEED:
			return (base + handAttackSpeed()) * (1.0 + 0.1 * level(PotionEffectType.FAST_DIGGING))
					* Math.max(0.0, 1.0 - 0.1 * level(PotionEffectType.SLOW_DIGGING));
		default:
			return super.attributeValue(attribute, base);
		}
	}

	// The attack speed modifier of the held item (as the game's item attributes).
	private double handAttackSpeed() {
		Material type = this.hand == null ? Material.AIR : this.hand.getType();
		switch (type) {
		case DIAMOND_SWORD:
		case IRON_SWORD:
			return -2.4;
		case DIAMOND_PICKAXE:
			return -2.8;
		case TRIDENT:
			return -2.9;
		// Any other item, such as a stone sword or an axe, adds nothing here, though in the game
		// those items also lower the attack speed.
		default:
			return 0.0;
		}
	}

	Material handType() {
		return this.hand == null ? Material.AIR : this.hand.getType();
	}

	@Override
	void tick() {
		super.tick();
		if (this.riptideTicks > 0) {
			this.riptideTicks--;
		}
	}

	// --- CommandSender ---

	@Override
	public void sendMessage(String message) {
		if (message != null && this.online) {
			this.server.print("[to " + this.name + "] " + message);
		}
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public boolean isOp() {
		return this.op;
	}

	// Ops hold every permission (as the default of a permission nobody declared is "op"); others hold those given with "perm".
	@Override
	public boolean hasPermission(String permission) {
		if (permission == null) {
			return false;
		}
		// Declared defaults are not read: on a Bukkit server an op lacks a permission declared
		// with default false, and anyone holds one declared with default true.
		return this.op || this.permissions.contains(permission.toLowerCase(java.util.Locale.ROOT));
	}

	// --- Entity ---

	// Moves the player: the client is sent POSITION (and answers with TELEPORT_ACCEPT and POSITION_LOOK), the others
	// ENTITY_TELEPORT.
	@Override
	public boolean teleport(Location location) {
		if (location == null || !this.online || this.dead) {
			return false;
		}
		location.checkFinite();
		this.server.print("[teleport " + this.name + "] " + StandInServer.fmt(location));
		this.teleports++;
		Location to = location.clone();
		this.server.actions.placeAt(this, to, true);
		return true;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Cannot remove player " + this.name + "; kick them instead");
	}

	@Override
	public boolean isValid() {
		return this.online && !this.dead;
	}

	// --- HumanEntity ---

	@Override
	public GameMode getGameMode() {
		return this.gameMode;
	}

	// Creative and spectator may fly; survival and adventure stop flying.
	@Override
	public void setGameMode(GameMode mode) {
		if (mode == null) {
			throw new IllegalArgumentException("Mode cannot be null");
		}
		if (mode == this.gameMode) {
			return;
		}
		// No PlayerGameModeChangeEvent is called, so listeners can neither see nor cancel the
		// change, unlike on a Bukkit server.
		this.gameMode = mode;
		if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) {
			this.allowFlight = true;
			this.flying = mode == GameMode.SPECTATOR || this.flying;
		} else {
			this.allowFlight = false;
			this.flying = false;
		}
		this.server.print("[server] " + this.name + "'s game mode is now " + mode);
	}

	// The stand-in has no line for holding up a shield, so no one blocks.
	@Override
	public boolean isBlocking() {
		return false;
	}

	// --- Player ---

	@Override
	public boolean isOnline() {
		return this.online;
	}

	@Override
	public boolean isFlying() {
		return this.flying;
	}

	@Override
	public void setFlying(boolean value) {
		if (value && !this.allowFlight) {
			throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
		}
		this.flying = value;
	}

	@Override
	public boolean getAllowFlight() {
		return this.allowFlight;
	}

	@Override
	public float getFlySpeed() {
		return this.flySpeed;
	}

	@Override
	public boolean isSneaking() {
		return this.sneaking;
	}

	@Override
	public boolean isSprinting() {
		return this.sprinting;
	}

	// Prints "[kick <name>] <message>", then the player quits (PlayerQuitEvent).
	@Override
	public void kickPlayer(String message) {
		if (!this.online) {
			return;
		}
		this.server.print("[kick " + this.name + "] " + message);
		this.server.actions.quit(this);
	}

	@Override
	@Deprecated
	public void sendBlockChange(Location loc, Material material, byte data) {
		this.server.packets.blockChange(this, loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), material, data);
	}

	@Override
	public void sendBlockChange(Location loc, BlockData block) {
		this.server.packets.blockChange(this, loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), block.getMaterial(), 0);
	}

	@Override
	public String toString() {
		return "StandInPlayer{name=" + this.name + "}";
	}
}
