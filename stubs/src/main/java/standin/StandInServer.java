// Stand-in server (not a real Minecraft server): loads one plug-in, keeps a flat world and simulated players, runs ticks.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.logging.Logger;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.StandInProtocolManager;

import me.zombie_striker.qg.guns.chargers.ChargingHandler;
import me.zombie_striker.qg.guns.chargers.ChargingManager;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

// The server. From the command line:
//   java -cp "stubs/target/stubs.jar:plugin/target/lib/*" standin.StandInServer <plugin.jar> [--fast]
// loads the plug-in, then runs the console lines read from standard input (see Console) until the input ends.
// From tests: StandInServer.start(pluginJarOrDir or null, workDir, fast), console(line), output(), stop().
// Time passes only through lines that take ticks (tick, walk, jump, fall); one tick sleeps 50 ms unless fast.
public class StandInServer implements Server {
	static final String VERSION = "git-StandIn-1.0 (MC: 1.16.5)";
	// Chunks sent around a player, and the distance at which a player sees entities and block changes (in chunks).
	static final int VIEW_DISTANCE = 4;
	static final long TICK_NANOS = 50_000_000L;

	final File workDir;
	final boolean fast;
	final StandInWorld world;
	final StandInScheduler scheduler;
	final StandInCommandMap commandMap;
	final StandInPluginManager pluginManager;
	final ConsoleSender consoleSender;
	final StandInProtocolManager protocol;
	final Packets packets;
	final PlayerActions actions;
	final Console console;
	// online players by lower-case name, in joining order
	final Map<String, StandInPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
	// lower-case names of the players whose received packets are printed
	final Set<String> packetWatch = new java.util.HashSet<>();
	private final Logger logger = Logger.getLogger("Minecraft");
	private final List<String> output = new ArrayList<>();
	private final PrintStream realOut;
	private PrintStream tee;
	private final Set<ChargingHandler> chargingBaseline = Collections.newSetFromMap(new IdentityHashMap<>());
	private final List<URLClassLoader> pluginClassLoaders = new ArrayList<>();
	JavaPlugin plugin;
	long currentTick;
	private long lastTickNanos;
	private boolean stopped;

	private StandInServer(File workDir, boolean fast) {
		this.workDir = workDir.getAbsoluteFile();
		this.fast = fast;
		this.realOut = System.out;
		this.world = new StandInWorld(this, "world");
		this.scheduler = new StandInScheduler(this);
		this.commandMap = new StandInCommandMap(this);
		this.pluginManager = new StandInPluginManager(this, this.commandMap);
		this.consoleSender = new ConsoleSender(this);
		this.protocol = (StandInProtocolManager) ProtocolLibrary.getProtocolManager();
		this.packets = new Packets(this);
		this.actions = new PlayerActions(this);
		this.console = new Console(this);
		this.lastTickNanos = System.nanoTime();
	}

	public static void main(String[] args) throws IOException {
		String jar = null;
		boolean fast = false;
		for (String arg : args) {
			if (arg.equals("--fast")) {
				fast = true;
			} else if (jar == null) {
				jar = arg;
			}
		}
		if (jar == null) {
			System.err.println("usage: java -cp \"stubs/target/stubs.jar:plugin/target/lib/*\" standin.StandInServer <plugin.jar> [--fast]");
			System.exit(2);
		}
		// the "plugin <Name>" lines before any other line (comments and blank lines skipped) are the plug-ins present when the server starts
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		List<String> present = new ArrayList<>();
		String line = in.readLine();
		for (String words; line != null && ((words = Console.stripComment(line).trim()).isEmpty() || words.matches("plugin\\s+\\S+")); line = in.readLine()) {
			if (!words.isEmpty()) {
				present.add(words.split("\\s+")[1]);
			}
		}
		StandInServer server;
		try {
			server = start(new File(jar), new File(System.getProperty("user.dir")), fast, present.toArray(new String[0]));
		} catch (RuntimeException e) {
			System.err.println("Cannot start: " + e.getMessage());
			e.printStackTrace();
			System.exit(1);
			return;
		}
		for (; !server.stopped && line != null; line = in.readLine()) {
			server.console(line);
		}
		server.stop();
		System.exit(0);
	}

	// Starts a server in workDir and loads and enables the plug-in: from a jar, from a directory (class path root) that
	// holds plugin.yml, or, for null, from the class loader that loaded this server (the plug-in's classes and its
	// plugin.yml are already on the class path, as in the plug-in's tests). Bukkit.getServer() is this server until stop().
	// The named plug-ins are present (stand-ins, enabled) before the plug-in is enabled.
	public static StandInServer start(File pluginJarOrClassesDir, File workDir, boolean fast, String... presentPlugins) {
		StandInServer server = new StandInServer(workDir, fast);
		server.boot(pluginJarOrClassesDir, presentPlugins);
		return server;
	}

	private void boot(File source, String[] presentPlugins) {
		Bukkit.setServer(this);
		this.tee = new PrintStream(new OutputTee(this), true);
		System.setOut(this.tee);
		LogPrinter.attach(this.logger, this);
		this.protocol.setPacketSink(this.packets::deliver);
		this.protocol.setEntityResolver((w, id) -> w == this.world ? this.world.getEntity(id) : null);
		this.chargingBaseline.addAll(ChargingManager.getHandlers());
		print("[server] Starting stand-in server " + VERSION + ", world \"" + this.world.getName() + "\" (flat), "
				+ (this.fast ? "fast ticks" : "50 ms ticks"));
		this.pluginManager.addPresent("ProtocolLib");
		for (String name : presentPlugins) {
			this.pluginManager.addPresent(name);
		}
		try {
			JavaPlugin loaded = loadPlugin(source);
			this.plugin = loaded;
			print("[server] Loading " + loaded.getDescription().getFullName());
			try {
				loaded.onLoad();
			} catch (Throwable e) {
				error("Error occurred while loading " + loaded.getDescription().getFullName(), e);
			}
			this.pluginManager.enablePlugin(loaded);
		} catch (InvalidPluginException | InvalidDescriptionException | org.bukkit.plugin.UnknownDependencyException e) {
			print("[server] Could not load plug-in from " + source + ": " + e.getMessage());
			stop();
			throw new IllegalStateException("Could not load plug-in from " + source + ": " + e.getMessage(), e);
		}
		print("[server] Done; type console lines (see stubs/README.md)");
	}

	// Reads plugin.yml and makes the plug-in's main class (not yet loaded or enabled); also used by PluginManager.loadPlugin.
	JavaPlugin loadPlugin(File source) throws InvalidPluginException, InvalidDescriptionException {
		ClassLoader loader;
		PluginDescriptionFile description;
		if (source == null) {
			loader = StandInServer.class.getClassLoader();
			ClassLoader context = Thread.currentThread().getContextClassLoader();
			if (context != null && context.getResource("plugin.yml") != null) {
				loader = context;
			}
			URL yml = loader.getResource("plugin.yml");
			if (yml == null) {
				throw new InvalidPluginException("no plugin.yml on the class path");
			}
			try (InputStream in = yml.openStream()) {
				description = new PluginDescriptionFile(in);
			} catch (IOException e) {
				throw new InvalidDescriptionException(e, "cannot read plugin.yml");
			}
		} else {
			if (!source.exists()) {
				throw new InvalidPluginException(new java.io.FileNotFoundException(source.getPath() + " does not exist"));
			}
			description = readDescription(source);
			try {
				URLClassLoader urlLoader = new URLClassLoader(new URL[] { source.toURI().toURL() }, StandInServer.class.getClassLoader());
				this.pluginClassLoaders.add(urlLoader);
				loader = urlLoader;
			} catch (IOException e) {
				throw new InvalidPluginException(e);
			}
		}
		if (this.pluginManager.getPlugin(description.getName()) != null) {
			throw new InvalidPluginException("Ambiguous plugin name: " + description.getName() + " is already loaded");
		}
		// Only hard dependencies are checked, and only against plug-ins already present;
		// softdepend and loadbefore are not looked at and nothing is loaded to satisfy a
		// dependency, unlike Bukkit's plug-in manager, which orders and loads plug-ins by them.
		for (String depend : description.getDepend()) {
			if (this.pluginManager.getPlugin(depend) == null) {
				throw new org.bukkit.plugin.UnknownDependencyException("Unknown dependency " + depend);
			}
		}
		JavaPlugin made;
		try {
			Class<?> main = Class.forName(description.getMain(), true, loader);
			made = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			throw new InvalidPluginException(e, "Cannot find main class `" + description.getMain() + "'");
		} catch (ClassCastException e) {
			throw new InvalidPluginException(e, "main class `" + description.getMain() + "' does not extend JavaPlugin");
		} catch (ReflectiveOperationException | LinkageError e) {
			throw new InvalidPluginException(e, "Cannot make main class `" + description.getMain() + "': " + e);
		}
		made.init(this, description, new File(this.workDir, "plugins" + File.separator + description.getName()));
		LogPrinter.attach(made.getLogger(), this);
		this.pluginManager.add(made);
		return made;
	}

	private static PluginDescriptionFile readDescription(File source) throws InvalidPluginException, InvalidDescriptionException {
		if (source.isDirectory()) {
			File yml = new File(source, "plugin.yml");
			if (!yml.isFile()) {
				throw new InvalidPluginException("no plugin.yml in " + source);
			}
			try (InputStream in = new java.io.FileInputStream(yml)) {
				return new PluginDescriptionFile(in);
			} catch (IOException e) {
				throw new InvalidDescriptionException(e, "cannot read " + yml);
			}
		}
		try (JarFile jar = new JarFile(source)) {
			ZipEntry entry = jar.getEntry("plugin.yml");
			if (entry == null) {
				throw new InvalidDescriptionException("Jar does not contain plugin.yml");
			}
			try (InputStream in = jar.getInputStream(entry)) {
				return new PluginDescriptionFile(in);
			}
		} catch (IOException e) {
			throw new InvalidPluginException(e);
		}
	}

	// Runs one console line now, on the calling thread.
	public void console(String line) {
		if (this.stopped) {
			return;
		}
		this.console.run(line);
	}

	// Every line printed so far (the server's lines and the plug-in's System.out lines), in order.
	public List<String> output() {
		synchronized (this.output) {
			return new ArrayList<>(this.output);
		}
	}

	public void clearOutput() {
		synchronized (this.output) {
			this.output.clear();
		}
	}

	// Disables the plug-ins, lets the players go and gives back System.out and Bukkit.getServer().
	public void stop() {
		if (this.stopped) {
			return;
		}
		this.stopped = true;
		print("[server] Stopping the server");
		this.pluginManager.disableAll();
		for (StandInPlayer player : new ArrayList<>(this.players.values())) {
			player.kickPlayer("Server closed");
		}
		this.scheduler.cancelAll();
		this.actions.forgetPlayers();
		this.protocol.setPacketSink(null);
		this.protocol.setEntityResolver(null);
		if (this.tee != null) {
			this.tee.flush();
			if (System.out == this.tee) {
				System.setOut(this.realOut);
			}
		}
		LogPrinter.detach(this);
		for (URLClassLoader loader : this.pluginClassLoaders) {
			try {
				loader.close();
			} catch (IOException e) {
				// nothing left to read from it
			}
		}
		if (Bukkit.getServer() == this) {
			Bukkit.setServer(null);
		}
	}

	public boolean isStopped() {
		return this.stopped;
	}

	// Runs the console's "stop": the command line ends after this line.
	void requestStop() {
		stop();
	}

	// --- ticks ---

	// Advances one tick: waits out the rest of the 50 ms (unless fast), runs the due tasks, then the world's tick.
	void tick() {
		if (!this.fast) {
			long wait = this.lastTickNanos + TICK_NANOS - System.nanoTime();
			if (wait > 0) {
				try {
					Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			this.lastTickNanos = Math.max(this.lastTickNanos + TICK_NANOS, System.nanoTime());
		}
		this.currentTick++;
		this.scheduler.heartbeat(this.currentTick);
		this.world.tickEntities();
		// A keep-alive goes out every 20 ticks, one second, far more often than from a vanilla
		// server, which sends one about every 15 seconds.
		if (this.currentTick % 20 == 0) {
			for (StandInPlayer player : onlinePlayers()) {
				this.packets.keepAlive(player, this.currentTick);
			}
		}
	}

	public void tick(int ticks) {
		for (int i = 0; i < ticks && !this.stopped; i++) {
			tick();
		}
	}

	public long getCurrentTick() {
		return this.currentTick;
	}

	// --- output ---

	void print(String line) {
		synchronized (this.output) {
			this.output.add(line);
			this.realOut.println(line);
		}
	}

	// A line the plug-in wrote to System.out.
	void recordOut(String line) {
		synchronized (this.output) {
			this.output.add(line);
			this.realOut.println(line);
		}
	}

	// Reports a failure in the plug-in's code: one line in the output, the stack trace on standard error.
	void error(String what, Throwable e) {
		Throwable cause = e;
		if (e instanceof java.lang.reflect.InvocationTargetException && e.getCause() != null) {
			cause = e.getCause();
		}
		print("[server] " + what + ": " + cause);
		System.err.println("[server] " + what);
		cause.printStackTrace();
	}

	// --- state used by the other parts ---

	List<StandInPlayer> onlinePlayers() {
		synchronized (this.players) {
			return new ArrayList<>(this.players.values());
		}
	}

	StandInPlayer player(String name) {
		return name == null ? null : this.players.get(name.toLowerCase(Locale.ROOT));
	}

	public StandInWorld world() {
		return this.world;
	}

	public JavaPlugin plugin() {
		return this.plugin;
	}

	// QualityArmory charging handlers registered since this server started.
	List<ChargingHandler> chargingHandlers() {
		List<ChargingHandler> result = new ArrayList<>();
		for (ChargingHandler handler : ChargingManager.getHandlers()) {
			if (!this.chargingBaseline.contains(handler)) {
				result.add(handler);
			}
		}
		return result;
	}

	static String fmt(double value) {
		if (value == Math.rint(value) && Math.abs(value) < 1e15) {
			return Long.toString((long) value);
		}
		String text = String.format(Locale.ROOT, "%.4f", value);
		text = text.replaceAll("0+$", "");
		return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
	}

	static String fmt(org.bukkit.Location loc) {
		return fmt(loc.getX()) + " " + fmt(loc.getY()) + " " + fmt(loc.getZ());
	}

	// --- org.bukkit.Server ---

	@Override
	public String getName() {
		return "StandIn";
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	@Override
	public int getViewDistance() {
		// Fixed at 4 chunks, while a real server takes its view distance from server.properties,
		// where it defaults to 10.
		return VIEW_DISTANCE;
	}

	@Override
	public PluginManager getPluginManager() {
		return this.pluginManager;
	}

	@Override
	public BukkitScheduler getScheduler() {
		return this.scheduler;
	}

	@Override
	public ConsoleCommandSender getConsoleSender() {
		return this.consoleSender;
	}

	@Override
	public Collection<? extends Player> getOnlinePlayers() {
		// A copy made on each call, so players who join or leave later do not show in it, unlike
		// CraftBukkit, whose online-player collection is a live unmodifiable view.
		return Collections.unmodifiableList(onlinePlayers());
	}

	@Override
	public Player getPlayer(String name) {
		// Exact name match only, ignoring case, and null gives null; CraftBukkit's getPlayer also
		// finds an online player whose name starts with the given text (getPlayerExact is the
		// exact one) and rejects a null name.
		return player(name);
	}

	@Override
	public List<World> getWorlds() {
		return Collections.singletonList(this.world);
	}

	@Override
	public World getWorld(String name) {
		// Matches the name case-sensitively and returns null for null, whereas CraftBukkit looks
		// worlds up by lower-cased name and rejects a null one.
		return name != null && name.equals(this.world.getName()) ? this.world : null;
	}

	// Sends the message to every player and the console: printed once.
	@Override
	public int broadcastMessage(String message) {
		if (message == null) {
			return 0;
		}
		// Printed once without checking any permission; a real server delivers a broadcast only to
		// senders holding bukkit.broadcast.user and returns how many got it, while here the count
		// is always every online player plus the console.
		print("[broadcast] " + message);
		return this.players.size() + 1;
	}

	@Override
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		// A null command line gives false here, where CraftBukkit throws IllegalArgumentException
		// for a null sender or command line.
		if (commandLine == null) {
			return false;
		}
		if (this.commandMap.dispatch(sender, commandLine)) {
			return true;
		}
		sender.sendMessage("Unknown command. Type \"/help\" for help.");
		return false;
	}

	@Override
	public Logger getLogger() {
		return this.logger;
	}

	@Override
	public String toString() {
		return "StandInServer{" + VERSION + "}";
	}
}
