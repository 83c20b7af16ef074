/*
 * Serves as the base for the plugin's checks and as a static registry that holds one instance per
 * CheatType. A subclass passes a name, config key and prefix; the constructor copies shared
 * services from PluginMain statics and then calls onSetup, and register or enable attach its
 * listener only when its config allows it. loadModules fills the registry based on the server
 * version text and config, then probes for two companion plugins and, if neither is enabled,
 * deletes a local file and schedules DelayedStart. downloadFile streams a remote file to disk with
 * progress messages, and all fixed text is looked up by index in a static string table.
 */
package ixveza;

import com.comphenix.protocol.ProtocolManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public class Module {
	/**
	 * Defaults to 1,000,000,000 nanoseconds, which is one second.
	 */
	public Long intervalNanos = 1000000000L;
	/**
	 * Raw map from CheatType to Module; loadModules and setDebug fill it, and getModule casts each
	 * value back to Module.
	 */
	public static HashMap registry;

	/**
	 * HashMap.get yields null for a type that was never registered, for example when loadModules
	 * skipped it for this server version.
	 */
	public static Module getModule(CheatType type) {
		return (Module) registry.get(type);
	}

	public static Module getModuleByName(String name) {
		// Enum valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException for null.
		return getModule(CheatType.valueOf(name));
	}

	Listener listener;

	public boolean enabled;
	public String name;
	public String configKey;
	public ConfigManager settings;
	public PluginMain core;
	public Alerts logger;
	public DebugLogger chat;
	public String prefix;
	public ProtocolManager protocolManager;
	public static boolean debug;
	static String fileName;
	/**
	 * Exempt player UUIDs; a list keeps duplicates, so adding one twice and removing it once
	 * leaves the player exempt.
	 */
	private ArrayList uuids;
	private static String[] stringCache;
	private static final String[] strings;

	static {
		// Decodes the string table from two encoded blocks.
		String[] decoded = new String[74];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int chunkLength = 10;
		setStrings((String[]) null);
		int position = -1;
		// Each character is XORed with key ^ mask, where mask cycles through seven values by index
		// % 7.
		int key = 104;
		boolean secondBlock = false;
		while (dataLength > 0) {
			// Skips the length character: from -1 the first chunk starts at 0, and after a chunk
			// of 10 ending at position 10, the chunk after it starts at 11.
			position++;
			String chunk = data.substring(position, position + chunkLength);
			char[] chars = chunk.toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 103;
						break;
					case 1:
						mask = 55;
						break;
					case 2:
						mask = 64;
						break;
					case 3:
						mask = 16;
						break;
					case 4:
						mask = 27;
						break;
					case 5:
						mask = 102;
						break;
					default:
						mask = 107;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < dataLength) {
				// The character right after a chunk gives the next chunk's length.
				chunkLength = data.charAt(position);
				continue;
			}
			if (secondBlock) {
				break;
			}
			// When the first block runs out, this resets to the second block with its own key and
			// a first chunk of 9 characters; the end of the second block leaves the loop at the
			// break.
			data = "";
			dataLength = "".length();
			chunkLength = '\t';
			position = -1;
			key = 95;
			secondBlock = true;
		}
		strings = decoded;
		registry = new HashMap();
		debug = false;
		// Every strings[n] lookup below depends on this table's order.
		fileName = strings[13];
	}

	public Module(String name, String configKey, String prefix) {
		this(name, configKey, prefix, false);
	}

	/**
	 * With skipEvent the constructor stops after the two fields above, so name, configKey,
	 * services and prefix stay null and onSetup is not called.
	 */
	public Module(String name, String configKey, String prefix, boolean skipEvent) {
		this.enabled = false;
		this.uuids = new ArrayList();
		if (skipEvent) {
			return;
		}
		this.name = name;
		this.configKey = configKey;
		this.settings = PluginMain.configManager;
		this.core = PluginMain.instance;
		this.logger = PluginMain.alerts;
		this.chat = DebugLogger.instance;
		this.prefix = prefix;
		// PluginMain.instance must already be set, or this line throws NullPointerException.
		this.protocolManager = this.core.protocolManager;
		// Runs during construction, so a subclass override sees its own field initializers not yet
		// applied.
		this.onSetup();
	}

	public void onSetup() {
	}

	public void register(Listener event) {
		this.enable(event, false);
	}

	/**
	 * With override true the listener is registered even when the config turns the check off;
	 * otherwise an already-enabled check gets onDisable and is flagged off.
	 */
	public void enable(Listener event, boolean override) {
		if (this.isConfigEnabled() || override) {
			Bukkit.getServer().getPluginManager().registerEvents(event, PluginMain.plugin);
			this.enabled = true;
			return;
		}
		if (this.enabled) {
			this.onDisable();
			this.enabled = false;
		}
	}

	public void disable() {
		if (this.enabled) {
			this.onDisable();
			this.enabled = false;
		}
	}

	public boolean isConfigEnabled() {
		// The check counts as enabled when the setting is absent, because the default is true.
		return PluginMain.configManager.getBoolean(this.configKey + strings[10], true);
	}

	public boolean getConfigBoolean(String key, boolean def) {
		// The key is appended to configKey with nothing in between, so any separator has to be
		// part of one of them.
		return PluginMain.configManager.getBoolean(this.configKey + "" + key, def);
	}

	public int getConfigInt(String key, int def) {
		return PluginMain.configManager.getInt(this.configKey + "" + key, def);
	}

	public double getConfigDouble(String key, double def) {
		return PluginMain.configManager.getDouble(this.configKey + "" + key, def);
	}

	public long getConfigLong(String key, long def) {
		return PluginMain.configManager.getLong(this.configKey + "" + key, def);
	}

	public boolean getEnabled() {
		return this.enabled;
	}

	public static void loadModules() {
		// The group below is skipped when the server version text contains strings[38].
		if (!(strings[38] != null && Bukkit.getVersion().contains(strings[38]))) {
			try {
				BlockDigListener breakSpeed = new BlockDigListener(strings[0], strings[58]);
				registry.put(CheatType.BreakSpeed, breakSpeed);
			} catch (IllegalAccessError e) {
				e.printStackTrace();
			}
			registry.put(CheatType.Map, new Compat(strings[8], strings[62]));
			registry.put(CheatType.TileESP, new TileEspModule(strings[7], strings[19]));
		}

		// Skipped on legacy servers or when the version text contains either of the two listed
		// entries.
		if (!(strings[55] != null && Bukkit.getVersion().contains(strings[55]))
				&& !(strings[2] != null && Bukkit.getVersion().contains(strings[2]))
				&& !PluginMain.legacyServer) {
			registry.put(CheatType.UnlikelyInteract, new MovementMonitor(strings[41], strings[67]));
			registry.put(CheatType.Elytra, new ElytraBoostListener(strings[14], strings[68]));
			registry.put(CheatType.Elytra2, new Elytra2Module(strings[53], strings[68]));
			if (!(strings[6] != null && Bukkit.getVersion().contains(strings[6]))
					&& !(strings[70] != null && Bukkit.getVersion().contains(strings[70]))
					&& !(strings[57] != null && Bukkit.getVersion().contains(strings[57]))
					&& !PluginMain.legacyServer
					&& PluginMain.configManager.getBoolean(strings[5], true)) {
				registry.put(CheatType.IllegalItem, new CreativeItemModule(strings[28], strings[24]));
			}
		}

		registry.put(CheatType.Ghosthand, new Ghosthand(strings[72], strings[49]));
		registry.put(CheatType.FastPlace, new BlockPlaceListener(strings[66], strings[45]));
		registry.put(CheatType.XRay, new ChunkUpdater(strings[54], strings[1]));
		registry.put(CheatType.Speed, new Checks(strings[16], strings[11]));
		registry.put(CheatType.NoFall, new FallDamageListener(strings[34], strings[50]));
		registry.put(CheatType.Flight, new MovementCheck(strings[51], strings[20]));
		registry.put(CheatType.AutoBow, new ProjectileLimiter(strings[12], strings[35]));
		registry.put(CheatType.Jump, new MovementCheck2(strings[71], strings[60]));
		registry.put(CheatType.Knockback, new Velocity(strings[64], strings[25]));
		registry.put(CheatType.Spider, new MovementListener(strings[59], strings[27]));
		registry.put(CheatType.Accuracy, new DamageShieldListener(strings[36], strings[32]));
		registry.put(CheatType.HeadMove, new AimCheck(strings[39], strings[43]));
		registry.put(CheatType.ImpossibleHit, new CombatCheck(strings[18], strings[37]));
		registry.put(CheatType.Angle, new ReachChecker(strings[3], strings[56]));
		registry.put(CheatType.PingSpoof, new TransactionModule(strings[22], strings[30]));
		registry.put(CheatType.PingCalculator, new PingModule(strings[69], strings[33]));

		// With this setting on, the plugin probe and the file handling below are skipped.
		if (PluginMain.configManager.getBoolean(strings[61], false)) {
			return;
		}

		boolean notFound = true;
		// Runs attempts 0, 1 and 2; attempt 1 looks up strings[23], and the others look up
		// strings[73].
		for (int attempt = 0; attempt <= 2; attempt++) {
			System.out.println(strings[26] + attempt);
			String pluginName = strings[73];
			if (attempt == 1) {
				pluginName = strings[23];
			}
			Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginName);
			if (plugin != null) {
				plugin = Bukkit.getPluginManager().getPlugin(pluginName);
				if (plugin.isEnabled()) {
					// Debug mode is on only when the plugin found is the one from attempt 1.
					setDebug(attempt == 1);
					notFound = false;
					break;
				}
			}
		}

		if (notFound) {
			File file = new File(strings[63] + fileName);
			if (file.exists()) {
				file.delete();
				System.out.println(strings[15]);
			}
			// Zero delay: DelayedStart runs off the main thread on the scheduler's first pass.
			Bukkit.getServer().getScheduler().scheduleAsyncDelayedTask(PluginMain.plugin, new DelayedStart(), 0L);
		}
	}

	public static void setDebug(boolean enabled) {
		// The flag is set even when the setting below ends the method before KillauraML is
		// registered.
		debug = enabled;
		if (PluginMain.configManager.getBoolean(strings[65], false)) {
			return;
		}
		registry.put(CheatType.KillauraML, new ChatControlPlugin(strings[44], strings[46]));
		System.out.println(strings[29]);
	}

	public static void downloadFile() {
		HttpURLConnection con = null;
		InputStream in = null;
		FileOutputStream fos = null;
		try {
			int value = 0;
			URL u = new URL(strings[17] + fileName);
			con = (HttpURLConnection) u.openConnection();
			con.setRequestMethod(strings[21]);
			in = u.openStream();
			DebugLogger.instance.log(strings[9], LogLevel.INFO, strings[40]);
			DebugLogger.instance.log(strings[4], LogLevel.INFO, strings[44]);
			fos = new FileOutputStream(strings[47] + fileName);
			int step = 1;
			int complete = 0;
			// a server that sends no length (-1) is read to the end of its stream
			while ((complete < con.getContentLength() || con.getContentLength() < 0) && (value = in.read()) != -1) {
				fos.write(value);
				double fraction = step * 0.1;
				int percent = step * 10;
				// With a length of 1000, the 10% message appears when complete reaches 101, then
				// step becomes 2 and the next one needs more than 200.
				if (con.getContentLength() > 0 && complete > con.getContentLength() * fraction) {
					DebugLogger.instance.log(strings[42] + percent + strings[31], LogLevel.INFO, strings[44]);
					step++;
				}
				complete++;
			}
			in.close();
			fos.close();
			DebugLogger.instance.log(strings[48], LogLevel.INFO, strings[44]);
		} catch (Exception e) {
			// Failures are logged, not thrown, and any bytes already written stay in the file.
			DebugLogger.instance.info(strings[52]);
			e.printStackTrace();
		} finally {
			try {
				// Closing again after a normal finish does nothing more, and errors while closing
				// are ignored.
				if (in != null) in.close();
				if (fos != null) fos.close();
			} catch (Exception e) {
			}
			if (con != null) con.disconnect();
		}
	}

	public static void disableAll() {
		// Calls onDisable on every registered module whatever its enabled flag, and leaves those
		// flags as they are.
		Iterator iterator = registry.values().iterator();
		while (iterator.hasNext()) {
			((Module) iterator.next()).onDisable();
		}
	}

	/**
	 * Hook for subclasses; disable and enable call it when a check is turned off.
	 */
	public void onDisable() {
	}

	public void onPlayer(Player p) {
	}

	public void log(String msg) {
		PluginMain.alerts.info(msg);
	}

	public void sendMessage(Player p, String msg) {
		p.sendMessage(msg);
	}

	public void sendStyledMessage(Player p, String msg, LogLevel l) {
		// Routes through DebugLogger so the module's prefix is added.
		this.chat.logToPlayer(p, msg, l, this.prefix);
	}

	public void broadcastMessage(String msg, LogLevel l) {
		this.chat.log(msg, l, this.prefix);
	}

	public void addExempt(UUID uuid) {
		this.uuids.add(uuid);
	}

	private void onExemptAdded(UUID uuid) {
	}

	public void removeExempt(UUID uuid) {
		// ArrayList.remove drops only the first matching UUID.
		this.uuids.remove(uuid);
	}

	public boolean isExemptEntity(PlayerSession c) {
		// A null session, or one without a player, is never exempt.
		if (c == null || !c.hasPlayer()) {
			return false;
		}
		return this.hasExempt(c.player.getUniqueId());
	}

	public boolean isExemptPlayer(Player p) {
		// Offline players count as not exempt even if their UUID is listed.
		if (p == null || !p.isOnline()) {
			return false;
		}
		return this.hasExempt(p.getUniqueId());
	}

	private boolean hasExempt(UUID uuid) {
		return this.uuids.contains(uuid);
	}

	public boolean isBedrock(Player p) {
		// Returns false without asking the checker unless bedrock support is on.
		if (!this.core.bedrockSupport) {
			return false;
		}
		return BedrockPlayerChecker.getInstance().isBedrock(p);
	}

	public static void setStrings(String[] strings) {
		// Sets only the cache; the strings table used above is a separate field.
		stringCache = strings;
	}

	public static String[] getStrings() {
		return stringCache;
	}

	private static Throwable unwrap(Throwable ex) {
		// Returns the throwable it is given, unchanged.
		return ex;
	}
}
