// Stand-in server (not a real Minecraft server): the console language (one line, one action).
package standin;

import java.util.Arrays;
import java.util.Locale;

import com.comphenix.protocol.wrappers.EnumWrappers;
import com.elmakers.mine.bukkit.api.event.CastEvent;
import com.herocraftonline.heroes.api.events.SkillUseEvent;
import com.nisovin.magicspells.events.SpellCastEvent;
import com.nisovin.magicspells.events.SpellTargetEvent;
import com.nisovin.magicspells.events.SpellTargetLocationEvent;
import com.shampaggon.crackshot.events.WeaponDamageEntityEvent;
import com.shampaggon.crackshot.events.WeaponShootEvent;

import me.zombie_striker.qg.guns.Gun;
import me.zombie_striker.qg.guns.chargers.ChargingHandler;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

// Reads one console line: '#' (at the start or after a space) starts a comment, blank lines are skipped, every other
// line is echoed as "> line" and then run. The words are listed in stubs/README.md; a line that is none of them (or
// starts with '/') is a server command, run as the console through the command map.
final class Console {
	private final StandInServer server;

	Console(StandInServer server) {
		this.server = server;
	}

	private void print(String line) {
		this.server.print(line);
	}

	private static final class Usage extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Usage(String message) {
			super(message);
		}
	}

	// A line that names a player or entity that is not there.
	private static final class Missing extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Missing(String message) {
			super(message);
		}
	}

	void run(String raw) {
		String line = stripComment(raw).trim();
		if (line.isEmpty()) {
			return;
		}
		print("> " + line);
		String[] w = line.split("\\s+");
		try {
			if (line.startsWith("/") || !runWord(w, line)) {
				this.server.dispatchCommand(this.server.consoleSender, line.startsWith("/") ? line.substring(1) : line);
			}
		} catch (Usage e) {
			print("[server] usage: " + e.getMessage());
		} catch (Missing e) {
			print("[server] " + e.getMessage());
		} catch (RuntimeException e) {
			this.server.error("Error while running \"" + line + "\"", e);
		}
	}

	static String stripComment(String line) {
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) == '#' && (i == 0 || Character.isWhitespace(line.charAt(i - 1)))) {
				return line.substring(0, i);
			}
		}
		return line;
	}

	// Runs the line when its first word is one of the console's; false for a server command.
	private boolean runWord(String[] w, String line) {
		PlayerActions act = this.server.actions;
		switch (w[0].toLowerCase(Locale.ROOT)) {
		case "join":
			need(w, 2, "join <name> [op]");
			act.join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
			return true;
		case "quit":
			need(w, 2, "quit <name>");
			act.quit(player(w[1]));
			return true;
		case "move": {
			String usage = "move <name> <x> <y> <z> [yaw pitch] [ground|air]";
			need(w, 5, usage);
			StandInPlayer p = player(w[1]);
			Boolean ground = null;
			int n = w.length;
			if (w[n - 1].equalsIgnoreCase("ground") || w[n - 1].equalsIgnoreCase("air")) {
				ground = w[n - 1].equalsIgnoreCase("ground");
				n--;
			}
			if (n != 5 && n != 7) {
				throw new Usage(usage);
			}
			Location to = new Location(this.server.world, num(w[2], usage), num(w[3], usage), num(w[4], usage), p.loc().getYaw(),
					p.loc().getPitch());
			if (n == 7) {
				to.setYaw((float) num(w[5], usage));
				to.setPitch((float) num(w[6], usage));
			}
			act.move(p, to, true, n == 7, ground, false);
			return true;
		}
		case "look": {
			String usage = "look <name> <yaw> <pitch>";
			need(w, 4, usage);
			StandInPlayer p = player(w[1]);
			Location to = p.getLocation();
			to.setYaw((float) num(w[2], usage));
			to.setPitch((float) num(w[3], usage));
			act.move(p, to, false, true, p.onGround, false);
			return true;
		}
		case "walk": {
			String usage = "walk <name> <dx> <dz> <ticks>";
			need(w, 5, usage);
			act.walk(player(w[1]), num(w[2], usage), num(w[3], usage), integer(w[4], usage));
			return true;
		}
		case "jump":
			need(w, 2, "jump <name>");
			act.jump(player(w[1]));
			return true;
		case "fall": {
			String usage = "fall <name> <height>";
			need(w, 3, usage);
			act.fall(player(w[1]), num(w[2], usage));
			return true;
		}
		case "sneak":
			need(w, 3, "sneak <name> on|off");
			act.sneak(player(w[1]), onOff(w[2], "sneak <name> on|off"));
			return true;
		case "sprint":
			need(w, 3, "sprint <name> on|off");
			act.sprint(player(w[1]), onOff(w[2], "sprint <name> on|off"));
			return true;
		case "glide":
			need(w, 3, "glide <name> on|off");
			act.glide(player(w[1]), onOff(w[2], "glide <name> on|off"));
			return true;
		case "riptide":
			need(w, 2, "riptide <name>");
			act.riptide(player(w[1]));
			return true;
		case "bow": {
			String usage = "bow <name> <force>";
			need(w, 3, usage);
			act.bow(player(w[1]), (float) num(w[2], usage));
			return true;
		}
		case "fly":
			need(w, 3, "fly <name> on|off");
			act.fly(player(w[1]), onOff(w[2], "fly <name> on|off"));
			return true;
		case "spawn": {
			String usage = "spawn <TYPE> <x> <y> <z>";
			need(w, 5, usage);
			EntityType type;
			try {
				type = EntityType.valueOf(w[1].toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				throw new Usage(usage + " (TYPE: one of " + Arrays.toString(EntityType.values()) + ")");
			}
			Location at = new Location(this.server.world, num(w[2], usage), num(w[3], usage), num(w[4], usage));
			StandInEntity entity = (StandInEntity) this.server.world.spawnEntity(at, type);
			print("[server] spawned " + type + " with entity id " + entity.getEntityId() + " at " + StandInServer.fmt(at));
			return true;
		}
		case "attack": {
			String usage = "attack <name> <entityId>";
			need(w, 3, usage);
			act.attack(player(w[1]), integer(w[2], usage));
			return true;
		}
		case "entitymove": {
			String usage = "entitymove <id> <x> <y> <z>";
			need(w, 5, usage);
			StandInEntity entity = entity(w[1], usage);
			Location to = entity.getLocation();
			to.setX(num(w[2], usage));
			to.setY(num(w[3], usage));
			to.setZ(num(w[4], usage));
			if (entity instanceof StandInPlayer) {
				entity.teleport(to);
			} else {
				print("[server] " + entity.label() + " moves to " + StandInServer.fmt(to));
				entity.moveTo(to, false);
			}
			return true;
		}
		case "setblock": {
			String usage = "setblock <x> <y> <z> <MATERIAL>";
			need(w, 5, usage);
			Material type = block(w[4], usage);
			int x = integer(w[1], usage), y = integer(w[2], usage), z = integer(w[3], usage);
			this.server.world.setType(x, y, z, type, true);
			print("[server] the block at " + x + " " + y + " " + z + " is now " + type);
			return true;
		}
		case "dig": {
			String usage = "dig <name> start|stop|abort <x> <y> <z>";
			need(w, 6, usage);
			EnumWrappers.PlayerDigType type;
			switch (w[2].toLowerCase(Locale.ROOT)) {
			case "start":
				type = EnumWrappers.PlayerDigType.START_DESTROY_BLOCK;
				break;
			case "stop":
				type = EnumWrappers.PlayerDigType.STOP_DESTROY_BLOCK;
				break;
			case "abort":
				type = EnumWrappers.PlayerDigType.ABORT_DESTROY_BLOCK;
				break;
			default:
				throw new Usage(usage);
			}
			act.dig(player(w[1]), type, integer(w[3], usage), integer(w[4], usage), integer(w[5], usage));
			return true;
		}
		case "break": {
			String usage = "break <name> <x> <y> <z>";
			need(w, 5, usage);
			act.breakBlock(player(w[1]), integer(w[2], usage), integer(w[3], usage), integer(w[4], usage));
			return true;
		}
		case "place": {
			String usage = "place <name> <x> <y> <z> <MATERIAL>";
			need(w, 6, usage);
			act.place(player(w[1]), integer(w[2], usage), integer(w[3], usage), integer(w[4], usage), block(w[5], usage));
			return true;
		}
		case "use": {
			String usage = "use <name> <x> <y> <z>";
			need(w, 5, usage);
			act.use(player(w[1]), integer(w[2], usage), integer(w[3], usage), integer(w[4], usage));
			return true;
		}
		case "chat":
			need(w, 3, "chat <name> <message...>");
			act.chat(player(w[1]), rest(line, 2));
			return true;
		case "creative":
			need(w, 3, "creative <name> <MATERIAL> [ENCHANTMENT level]...");
			act.creative(player(w[1]), item(w, 2, "creative <name> <MATERIAL> [ENCHANTMENT level]..."));
			return true;
		case "hold": {
			String usage = "hold <name> <MATERIAL> [ENCHANTMENT level]...";
			need(w, 3, usage);
			StandInPlayer p = player(w[1]);
			p.hand = item(w, 2, usage);
			print("[server] " + p.getName() + " holds " + p.hand);
			return true;
		}
		case "gamemode": {
			String usage = "gamemode <name> SURVIVAL|CREATIVE|ADVENTURE|SPECTATOR";
			need(w, 3, usage);
			GameMode mode;
			try {
				mode = w[2].matches("\\d") ? GameMode.getByValue(Integer.parseInt(w[2])) : GameMode.valueOf(w[2].toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				throw new Usage(usage);
			}
			if (mode == null) {
				throw new Usage(usage);
			}
			act.gamemode(player(w[1]), mode);
			return true;
		}
		case "effect": {
			String usage = "effect <name> <TYPE> <amplifier> <ticks>";
			need(w, 5, usage);
			PotionEffectType type = PotionEffectType.getByName(w[2]);
			if (type == null) {
				throw new Usage(usage + " (TYPE: a PotionEffectType name such as SPEED or JUMP)");
			}
			act.effect(player(w[1]), type, integer(w[3], usage), integer(w[4], usage));
			return true;
		}
		case "velocity": {
			String usage = "velocity <name> <x> <y> <z>";
			need(w, 5, usage);
			act.velocity(player(w[1]), new Vector(num(w[2], usage), num(w[3], usage), num(w[4], usage)));
			return true;
		}
		case "keepalive": {
			String usage = "keepalive <name> [id]";
			need(w, 2, usage);
			Long id = null;
			if (w.length > 2) {
				try {
					id = Long.parseLong(w[2]);
				} catch (NumberFormatException e) {
					throw new Usage(usage);
				}
			}
			act.keepAlive(player(w[1]), id);
			return true;
		}
		case "transaction": {
			String usage = "transaction <name> <window> <action>";
			need(w, 4, usage);
			act.transaction(player(w[1]), integer(w[2], usage), (short) integer(w[3], usage));
			return true;
		}
		case "tick": {
			int ticks = w.length > 1 ? integer(w[1], "tick [N]") : 1;
			this.server.tick(ticks);
			print("[server] tick " + this.server.currentTick);
			return true;
		}
		case "packets":
			need(w, 3, "packets <name> on|off");
			if (onOff(w[2], "packets <name> on|off")) {
				this.server.packetWatch.add(w[1].toLowerCase(Locale.ROOT));
				print("[server] packets to " + w[1] + " are printed");
			} else {
				this.server.packetWatch.remove(w[1].toLowerCase(Locale.ROOT));
				print("[server] packets to " + w[1] + " are not printed");
			}
			return true;
		case "op":
			need(w, 2, "op <name>");
			player(w[1]).op = true;
			print("[server] made " + player(w[1]).getName() + " a server operator");
			return true;
		case "deop":
			need(w, 2, "deop <name>");
			player(w[1]).op = false;
			print("[server] " + player(w[1]).getName() + " is no longer a server operator");
			return true;
		case "perm": {
			String usage = "perm <name> <permission>   (-permission takes it away)";
			need(w, 3, usage);
			StandInPlayer p = player(w[1]);
			String permission = w[2].toLowerCase(Locale.ROOT);
			if (permission.startsWith("-")) {
				p.permissions.remove(permission.substring(1));
				print("[server] " + p.getName() + " no longer has permission " + permission.substring(1));
			} else {
				p.permissions.add(permission);
				print("[server] " + p.getName() + " has permission " + permission);
			}
			return true;
		}
		case "cmd": {
			need(w, 3, "cmd <name> <command...>");
			StandInPlayer p = player(w[1]);
			String command = rest(line, 2);
			print("[server] " + p.getName() + " runs /" + (command.startsWith("/") ? command.substring(1) : command));
			this.server.dispatchCommand(p, command);
			return true;
		}
		case "plugin":
			need(w, 2, "plugin <Name>");
			if (this.server.pluginManager.getPlugin(w[1]) != null) {
				print("[server] " + w[1] + " is already loaded");
			} else {
				this.server.pluginManager.addPresent(w[1]);
			}
			return true;
		case "crackshot":
			crackShot(w);
			return true;
		case "magicspells":
			magicSpells(w);
			return true;
		case "magic": {
			String usage = "magic cast <name> <spell>";
			need(w, 4, usage);
			if (!w[1].equalsIgnoreCase("cast")) {
				throw new Usage(usage);
			}
			if (present("Magic")) {
				StandInPlayer p = player(w[2]);
				print("[server] " + p.getName() + " casts Magic spell " + w[3]);
				call(new CastEvent(() -> p, w[3]));
			}
			return true;
		}
		case "heroes": {
			String usage = "heroes skill <name> <skill>";
			need(w, 4, usage);
			if (!w[1].equalsIgnoreCase("skill")) {
				throw new Usage(usage);
			}
			if (present("Heroes")) {
				StandInPlayer p = player(w[2]);
				print("[server] " + p.getName() + " uses Heroes skill " + w[3]);
				cancelled(call(new SkillUseEvent(p, w[3])));
			}
			return true;
		}
		case "qa":
			qualityArmory(w);
			return true;
		case "mcmmo": {
			String usage = "mcmmo <name> <ability> on|off";
			need(w, 4, usage);
			if (present("mcMMO")) {
				act.ability(player(w[1]), w[2], onOff(w[3], usage));
			}
			return true;
		}
		case "bedrock":
			need(w, 2, "bedrock <name>");
			act.bedrock(w[1]);
			return true;
		case "say":
			print("[say] " + rest(line, 1));
			return true;
		case "stop":
			this.server.requestStop();
			return true;
		default:
			return false;
		}
	}

	private void crackShot(String[] w) {
		String usage = "crackshot shoot <name> <weapon> | crackshot damage <name> <entityId> <weapon> [damage]";
		need(w, 4, usage);
		if (w[1].equalsIgnoreCase("shoot")) {
			if (present("CrackShot")) {
				StandInPlayer p = player(w[2]);
				print("[server] " + p.getName() + " shoots CrackShot weapon " + w[3]);
				call(new WeaponShootEvent(p, w[3]));
			}
		} else if (w[1].equalsIgnoreCase("damage")) {
			need(w, 5, usage);
			if (present("CrackShot")) {
				StandInPlayer p = player(w[2]);
				StandInEntity victim = entity(w[3], usage);
				double damage = w.length > 5 ? num(w[5], usage) : 5.0;
				print("[server] " + p.getName() + "'s CrackShot weapon " + w[4] + " hits " + victim.label());
				WeaponDamageEntityEvent event = new WeaponDamageEntityEvent(p, victim, p, w[4], damage);
				if (!cancelled(call(event))) {
					if (victim instanceof StandInLivingEntity) {
						this.server.actions.damage((StandInLivingEntity) victim, p, EntityDamageEvent.DamageCause.ENTITY_ATTACK, event.getDamage());
					}
				}
			}
		} else {
			throw new Usage(usage);
		}
	}

	private void magicSpells(String[] w) {
		String usage = "magicspells cast <name> <spell> | magicspells target <name> <entityId> <spell> | magicspells targetloc <name> <x> <y> <z> <spell>";
		need(w, 4, usage);
		String what = w[1].toLowerCase(Locale.ROOT);
		if (what.equals("cast")) {
			if (present("MagicSpells")) {
				StandInPlayer p = player(w[2]);
				print("[server] " + p.getName() + " casts MagicSpells spell " + w[3]);
				cancelled(call(new SpellCastEvent(w[3], p)));
			}
		} else if (what.equals("target")) {
			need(w, 5, usage);
			if (present("MagicSpells")) {
				StandInPlayer p = player(w[2]);
				StandInEntity target = entity(w[3], usage);
				if (!(target instanceof StandInLivingEntity)) {
					throw new Usage("the target of a spell is a living entity");
				}
				print("[server] " + p.getName() + "'s spell " + w[4] + " targets " + target.label());
				cancelled(call(new SpellTargetEvent(w[4], p, (StandInLivingEntity) target)));
			}
		} else if (what.equals("targetloc")) {
			need(w, 7, usage);
			if (present("MagicSpells")) {
				StandInPlayer p = player(w[2]);
				Location at = new Location(this.server.world, num(w[3], usage), num(w[4], usage), num(w[5], usage));
				print("[server] " + p.getName() + "'s spell " + w[6] + " targets " + StandInServer.fmt(at));
				cancelled(call(new SpellTargetLocationEvent(w[6], p, at)));
			}
		} else {
			throw new Usage(usage);
		}
	}

	// QualityArmory fires a gun through its charging handler: the handlers the plug-in registered are asked.
	private void qualityArmory(String[] w) {
		String usage = "qa shoot <name> <gun>";
		need(w, 4, usage);
		if (!w[1].equalsIgnoreCase("shoot")) {
			throw new Usage(usage);
		}
		if (!present("QualityArmory")) {
			return;
		}
		StandInPlayer p = player(w[2]);
		print("[server] " + p.getName() + " shoots QualityArmory gun " + w[3]);
		java.util.List<ChargingHandler> handlers = this.server.chargingHandlers();
		if (handlers.isEmpty()) {
			print("[server] no QualityArmory charging handler is registered");
		}
		for (ChargingHandler handler : handlers) {
			boolean shot = handler.shoot(new Gun(w[3]), p, p.hand != null ? p.hand : new ItemStack(Material.AIR));
			print("[server] charging handler " + handler.getName() + " shoot: " + shot);
		}
	}

	// --- helpers ---

	private <T extends Event> T call(T event) {
		this.server.pluginManager.callEvent(event);
		return event;
	}

	// Prints a line when the event was cancelled; true then.
	private boolean cancelled(Event event) {
		if (event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
			print("[server] " + event.getEventName() + " was cancelled");
			return true;
		}
		return false;
	}

	private boolean present(String plugin) {
		if (this.server.pluginManager.isPluginEnabled(plugin)) {
			return true;
		}
		print("[server] " + plugin + " is not present (add it with: plugin " + plugin + ")");
		return false;
	}

	private static void need(String[] w, int count, String usage) {
		if (w.length < count) {
			throw new Usage(usage);
		}
	}

	private static String rest(String line, int words) {
		String text = line.trim();
		for (int i = 0; i < words; i++) {
			text = text.replaceFirst("^\\S+\\s*", "");
		}
		return text;
	}

	private StandInPlayer player(String name) {
		StandInPlayer player = this.server.player(name);
		if (player == null) {
			throw new Missing("no player " + name + " is online");
		}
		return player;
	}

	private StandInEntity entity(String id, String usage) {
		StandInEntity entity = this.server.world.getEntity(integer(id, usage));
		if (entity == null) {
			throw new Missing("no entity with id " + id);
		}
		return entity;
	}

	private static double num(String text, String usage) {
		try {
			double value = Double.parseDouble(text);
			if (!Double.isFinite(value)) {
				throw new NumberFormatException();
			}
			return value;
		} catch (NumberFormatException e) {
			throw new Usage(usage + " (\"" + text + "\" is not a number)");
		}
	}

	private static int integer(String text, String usage) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			throw new Usage(usage + " (\"" + text + "\" is not a whole number)");
		}
	}

	private static boolean onOff(String text, String usage) {
		if (text.equalsIgnoreCase("on") || text.equalsIgnoreCase("true")) {
			return true;
		}
		if (text.equalsIgnoreCase("off") || text.equalsIgnoreCase("false")) {
			return false;
		}
		throw new Usage(usage);
	}

	private static Material material(String text, String usage) {
		Material type = Material.getMaterial(text.toUpperCase(Locale.ROOT));
		if (type == null) {
			throw new Usage(usage + " (no material " + text + ")");
		}
		return type;
	}

	private static Material block(String text, String usage) {
		Material type = material(text, usage);
		if (!type.isBlock()) {
			throw new Usage(usage + " (" + type + " is not a block)");
		}
		return type;
	}

	// MATERIAL [ENCHANTMENT level]... from word `from` on; an enchantment by its Bukkit name (DAMAGE_ALL) or key (sharpness).
	private static ItemStack item(String[] w, int from, String usage) {
		ItemStack item = new ItemStack(material(w[from], usage));
		for (int i = from + 1; i < w.length; i += 2) {
			if (i + 1 >= w.length) {
				throw new Usage(usage);
			}
			Enchantment enchantment = Enchantment.getByName(w[i].toUpperCase(Locale.ROOT));
			if (enchantment == null) {
				for (Enchantment candidate : Enchantment.values()) {
					if (candidate.getKey().equals("minecraft:" + w[i].toLowerCase(Locale.ROOT))) {
						enchantment = candidate;
					}
				}
			}
			if (enchantment == null) {
				throw new Usage(usage + " (no enchantment " + w[i] + ")");
			}
			item.addUnsafeEnchantment(enchantment, integer(w[i + 1], usage));
		}
		return item;
	}
}
