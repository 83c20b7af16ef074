// Stand-in server (not a real Minecraft server): an entity of the world (base of mobs and players).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

// Holds an id, a position with facing, a velocity, fall distance, fire ticks and a custom name. Entities do not move
// by themselves (no physics): the console and the plug-in move them.
public class StandInEntity implements Entity {
	protected final StandInWorld world;
	protected final StandInServer server;
	private final int id;
	private final UUID uuid;
	private final EntityType type;
	private Location location;
	protected Vector velocity = new Vector();
	protected boolean onGround;
	protected float fallDistance;
	protected int fireTicks;
	protected boolean dead;
	private String customName;

	StandInEntity(StandInWorld world, int id, UUID uuid, EntityType type, Location location) {
		this.world = world;
		this.server = world.server();
		this.id = id;
		this.uuid = uuid;
		this.type = type;
		this.location = location;
		this.onGround = world.isOnGround(location, width());
	}

	// The live position (not a copy).
	Location loc() {
		return this.location;
	}

	void setLoc(Location location) {
		Location copy = location.clone();
		// Whatever world the location names, the entity stays in this one, so a teleport to
		// another world lands at those coordinates here; Bukkit moves the entity to that world.
		copy.setWorld(this.world);
		this.location = copy;
	}

	// How the entity is named in the output: a player's name, else TYPE#id.
	String label() {
		return this.type.name() + "#" + this.id;
	}

	double width() {
		return Size.of(this.type).width;
	}

	double height() {
		return Size.of(this.type).height;
	}

	// One tick of the world: fire burns down, or is lit by fire or lava at the feet.
	void tick() {
		Material at = this.world.getType(this.location.getBlockX(), this.location.getBlockY(), this.location.getBlockZ());
		if (at == Material.FIRE) {
			this.fireTicks = Math.max(this.fireTicks, 160);
		} else if (at == Material.LAVA) {
			this.fireTicks = Math.max(this.fireTicks, 300);
		} else if (this.fireTicks > 0) {
			this.fireTicks--;
		}
	}

	// Moved by the server (console "entitymove" or a teleport): players who see it get the movement packet.
	void moveTo(Location to, boolean teleport) {
		Location from = this.location.clone();
		setLoc(to);
		this.onGround = this.world.isOnGround(this.location, width());
		this.world.getChunkAt(this.location.getBlockX() >> 4, this.location.getBlockZ() >> 4);
		this.server.packets.track(this, from, teleport);
	}

	// --- org.bukkit.entity.Entity ---

	@Override
	public Location getLocation() {
		return this.location.clone();
	}

	@Override
	public Vector getVelocity() {
		return this.velocity.clone();
	}

	@Override
	public BoundingBox getBoundingBox() {
		double half = width() / 2.0;
		return new BoundingBox(this.location.getX() - half, this.location.getY(), this.location.getZ() - half,
				this.location.getX() + half, this.location.getY() + height(), this.location.getZ() + half);
	}

	@Override
	public boolean isOnGround() {
		return this.onGround;
	}

	@Override
	public World getWorld() {
		return this.world;
	}

	@Override
	public boolean teleport(Location location) {
		if (location == null || this.dead) {
			return false;
		}
		location.checkFinite();
		this.server.print("[teleport " + label() + "] " + StandInServer.fmt(location));
		moveTo(location, true);
		return true;
	}

	@Override
	public List<Entity> getNearbyEntities(double x, double y, double z) {
		List<Entity> result = new ArrayList<>();
		for (StandInEntity other : this.world.entities()) {
			if (other == this || other.dead) {
				continue;
			}
			Location at = other.location;
			// Compares positions only, so an entity whose box reaches into the range but whose
			// position lies outside it is missed; Bukkit grows this entity's bounding box by x, y
			// and z and takes every entity whose box meets it.
			if (Math.abs(at.getX() - this.location.getX()) <= x && Math.abs(at.getY() - this.location.getY()) <= y
					&& Math.abs(at.getZ() - this.location.getZ()) <= z) {
				result.add(other);
			}
		}
		return result;
	}

	@Override
	public int getEntityId() {
		return this.id;
	}

	@Override
	public int getFireTicks() {
		return this.fireTicks;
	}

	// Takes the entity out of the world; players who saw it get ENTITY_DESTROY.
	@Override
	public void remove() {
		if (this.dead) {
			return;
		}
		this.dead = true;
		this.world.removeEntity(this);
		this.server.packets.untrack(this);
	}

	@Override
	public boolean isDead() {
		return this.dead;
	}

	// No entity here can be ridden.
	@Override
	public boolean isInsideVehicle() {
		return false;
	}

	@Override
	public boolean isValid() {
		return !this.dead && this.world.getEntity(this.id) == this;
	}

	@Override
	public float getFallDistance() {
		return this.fallDistance;
	}

	@Override
	public void setFallDistance(float distance) {
		this.fallDistance = distance;
	}

	@Override
	public UUID getUniqueId() {
		return this.uuid;
	}

	@Override
	public EntityType getType() {
		return this.type;
	}

	// --- CommandSender and Nameable: an entity that is not a player hears nothing and holds no permissions ---

	@Override
	public void sendMessage(String message) {
	}

	// The custom name, or the kind's name ("Cave Spider").
	@Override
	public String getName() {
		if (this.customName != null) {
			return this.customName;
		}
		StringBuilder name = new StringBuilder();
		for (String part : this.type.name().toLowerCase(Locale.ROOT).split("_")) {
			if (name.length() > 0) {
				name.append(' ');
			}
			name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
		}
		return name.toString();
	}

	@Override
	public boolean isOp() {
		return false;
	}

	@Override
	public boolean hasPermission(String name) {
		// Always false, even for a permission declared with default true, which a Bukkit server
		// grants to any entity through the permission's default.
		return false;
	}

	@Override
	public String getCustomName() {
		return this.customName;
	}

	@Override
	public void setCustomName(String name) {
		this.customName = name;
	}

	@Override
	public String toString() {
		return "StandIn" + getClass().getSimpleName().replace("StandIn", "") + "{id=" + this.id + ",type=" + this.type + "}";
	}

	// Width, height and health of each kind (as in the game).
	static final class Size {
		final double width;
		final double height;
		final double health;

		private Size(double width, double height, double health) {
			this.width = width;
			this.height = height;
			this.health = health;
		}

		static Size of(EntityType type) {
			switch (type) {
			case PLAYER:
				return new Size(0.6, 1.8, 20);
			case ZOMBIE:
			case SKELETON:
				return new Size(0.6, 1.95, 20);
			case VILLAGER:
				return new Size(0.6, 1.95, 20);
			case PIG:
				return new Size(0.9, 0.9, 10);
			case COW:
				return new Size(0.9, 1.4, 10);
			case CHICKEN:
				return new Size(0.4, 0.7, 4);
			case WOLF:
				return new Size(0.6, 0.85, 8);
			case HORSE:
				return new Size(1.3965, 1.6, 22);
			case BAT:
				return new Size(0.5, 0.9, 6);
			case SPIDER:
				return new Size(1.4, 0.9, 16);
			case CAVE_SPIDER:
				return new Size(0.7, 0.5, 12);
			case ENDERMAN:
				return new Size(0.6, 2.9, 40);
			case SLIME:
			case MAGMA_CUBE:
				return new Size(2.04, 2.04, 16);
			case GHAST:
				return new Size(4.0, 4.0, 10);
			case WITHER:
				return new Size(0.9, 3.5, 300);
			case ENDER_DRAGON:
				return new Size(16.0, 8.0, 200);
			case ARMOR_STAND:
				return new Size(0.5, 1.975, 20);
			case ARROW:
			case TRIDENT:
				return new Size(0.5, 0.5, 0);
			case FIREWORK:
			case DROPPED_ITEM:
				return new Size(0.25, 0.25, 0);
			case ITEM_FRAME:
				return new Size(0.75, 0.75, 0);
			default:
				return new Size(0.6, 1.8, 20);
			}
		}
	}
}
