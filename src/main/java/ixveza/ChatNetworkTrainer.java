/*
 * Collects windows of ten or more movement values per player, writes them as labelled rows to a
 * per-session log, and scores each window against a chain of multilayer networks, each paired with
 * its own standardizing normalizer. Construction opens the log, loads one network per label
 * character until a model or normalizer file is missing, and registers a packet listener for every
 * supported client packet type. The public trainOnce overload checks player data and window size,
 * may log the window, runs the scoring overload, and then trims the window. Scoring builds up
 * per-network distances in the player's distanceHistory row for a slot, combines them by a
 * configured mode, and passes the result to a ViolationNotifier on the main thread. Operators
 * drive the trainer through chat commands.
 */
package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.deeplearning4j.nn.multilayer.MultiLayerNetwork;
import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.dataset.api.preprocessor.NormalizerStandardize;
import org.nd4j.linalg.factory.Nd4j;

public class ChatNetworkTrainer implements Listener{
    PrintWriter writer;
    /**
     * Every constructed trainer is appended here; the list is created in the static initializer,
     * so it exists before any constructor runs.
     */
    public static List instances;
    String logPath;
    int onCount;
    int offCount;


    boolean busy;
    List networks;
    /**
     * Position of the last network that loaded successfully; onChat uses it to pick which files to
     * delete.
     */
    int index;
    /**
     * Position in labels where loading stopped because a file was missing.
     */
    int lastIndex;

    /**
     * Maps each loaded network instance to its normalizer, so the lookup depends on the network
     * object rather than on its position.
     */
    HashMap normalizers;
    ArrayList history;
    
    /**
     * One character per network slot; it builds the model file names and is reported as the label
     * of the highest-scoring network.
     */
    char[] labels;
    /**
     * Lowered by two on each logged airborne sample and floored at zero.
     */
    int cooldown;
    ProtocolManager protocolManager;
    List packetNames;
    String dataDir;
    int sessionId;
    double scoreA;
    double scoreB;

    JavaPlugin plugin;
    public ChatNetworkTrainer self;
    public boolean enabled;
    ChatControlPlugin loader;

    private static final String[] str;
    // obfuscator guard: one value for the whole run, never null
    private static String[] strings = new String[0];

    static {
        // Decodes the string table: length-prefixed chunks, each XOR-ed with a per-part key
        final String[] decoded = new String[32];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = '\r';
        int position = -1;
        int key = 97;
        boolean lastPart = false;
        while (dataLength > 0) {
            ++position;
            final char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int k = 0;
            do {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 55;
                        break;
                    case 1:
                        mask = 11;
                        break;
                    case 2:
                        mask = 73;
                        break;
                    case 3:
                        mask = 2;
                        break;
                    case 4:
                        mask = 115;
                        break;
                    case 5:
                        mask = 65;
                        break;
                    default:
                        mask = 74;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
                ++k;
            } while (k < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            // While the current part still has data, the character at the new position gives the
            // length of the next chunk.
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            // The first part is used up, so the loop switches to the second part with a different
            // key; lastPart makes the loop stop once that part ends.
            data = "";
            dataLength = "".length();
            chunkLength = '\r';
            position = -1;
            key = 113;
            lastPart = true;
        }
        str = decoded;
        instances = new ArrayList();
    }

    /**
     * Fields first get defaults and then the real arguments; dataDir, loader and plugin must be
     * set before registerListeners, because that call opens the log and loads networks from them.
     */
    public ChatNetworkTrainer(ChatControlPlugin loader, JavaPlugin plugin, int sessionId, String dataDir){
        this.self = null;
        this.dataDir = "";
        this.sessionId = 0;
        this.enabled = true;
        // The log path is the session id wrapped in a prefix and a suffix from the string table.
        this.logPath = new StringBuilder(Objects.toString(ChatNetworkTrainer.str[11], "")).append(sessionId).append(ChatNetworkTrainer.str[24]).toString();
        this.onCount = 0;
        this.offCount = 0;
        this.busy = false;
        this.labels = Objects.toString(ChatNetworkTrainer.str[1], "").toCharArray();
        this.lastIndex = 0;
        this.index = 0;
        this.history = new ArrayList();
        this.cooldown = 0;
        this.scoreA = 0.0;
        this.scoreB = 0.0;
        this.protocolManager = ProtocolLibrary.getProtocolManager();
        this.self = this;
        this.dataDir = dataDir;
        this.loader = loader;
        this.sessionId = sessionId;
        this.plugin = plugin;
        this.registerListeners();
        instances.add(this);
    }
    
    /**
     * If opening fails, writer stays null, and saveHistory then skips every write.
     */
    public void openLog() {
        if (!this.enabled) {
            return;
        }
        try {
            // Uses the default platform charset name when the table entry is null.
            this.writer = new PrintWriter(this.logPath, Objects.toString(ChatNetworkTrainer.str[7], Charset.defaultCharset().name()));
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Appends every value in the list and then a single label digit, 0 for on ground and 1
     * otherwise, so the label is always the last field before the newline. It also tells the
     * player the running count for that class.
     */
    public void saveHistory(final List list, final boolean onGround, final Player player) {
        if (this.writer == null) {
            return; // the log could not be opened
        }
        if (onGround) {
            ++this.onCount;
            player.sendMessage(new StringBuilder(Objects.toString(ChatNetworkTrainer.str[25], "")).append(this.onCount).toString());
        }
        else {
            ++this.offCount;
            player.sendMessage(new StringBuilder(Objects.toString(ChatNetworkTrainer.str[26], "")).append(this.offCount).toString());
        }
        final Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            final Double value = (Double) iterator.next();
            this.writer.append(value + "");
        }
        this.writer.append(String.valueOf(onGround ? 0 : 1));
        this.writer.append("\n");
    }
    
    public void closeLog() {
        if (this.writer != null) {
            this.writer.close();
        }
    }
    
    /**
     * The log is opened before networks are loaded, and a separate NORMAL-priority listener is
     * added for each client packet type the protocol library supports.
     */
    public void registerListeners() {
        this.openLog();
        this.loadNetworks();
        (this.packetNames = new ArrayList()).add(ChatNetworkTrainer.str[3]);
        this.packetNames.add(ChatNetworkTrainer.str[19]);
        this.packetNames.add(ChatNetworkTrainer.str[10]);
        for (final PacketType packetType : PacketType.values()) {
            if (packetType.isClient() && packetType.isSupported()) {
                this.protocolManager.addPacketListener(new DelegatingReceiveListener(this, this.plugin, ListenerPriority.NORMAL, new PacketType[] { packetType }));
            }
        }
    }
    
    /**
     * Example: with labels "abc", where files exist for a and b but not c, networks holds two
     * entries, index becomes 1 and lastIndex becomes 2. If every label loads, lastIndex keeps its
     * earlier value.
     */
    public void loadNetworks() {
        final File file = new File(Objects.toString(this.dataDir, ""));
        if (!file.exists()) {
            file.mkdirs();
        }
        this.normalizers = new HashMap();
        this.networks = new ArrayList();
        int i = 0;
        while (i < this.labels.length) {
            final char c = this.labels[i];
            if (this.loadNetwork(this.dataDir, c)) {
                this.index = i;
            }
            else {
                // Loading stops at the first missing network
                this.lastIndex = i;
                return;
            }
            ++i;
        }
    }
    
    /**
     * Both the model file and the normalizer file must exist. Paths are made by joining directory,
     * label and suffix directly, so dataDir acts as a raw prefix.
     */
    public boolean loadNetwork(final String directory, final char label) {
        final File modelFile = new File(new StringBuilder(String.valueOf(directory)).append("").append(label).append(ChatNetworkTrainer.str[17]).toString());
        final File normalizerFile = new File(new StringBuilder(String.valueOf(directory)).append("").append(label).append(ChatNetworkTrainer.str[23]).toString());
        if (!modelFile.exists() || !normalizerFile.exists()) {
            return false;
        }
        final MultiLayerNetwork multiLayerNetwork = this.loader.loadModel(modelFile);
        this.normalizers.put(multiLayerNetwork, this.loader.loadNormalizer(normalizerFile));
        this.networks.add(multiLayerNetwork);
        DebugLogger.instance.info(new StringBuilder(Objects.toString(ChatNetworkTrainer.str[21], "")).append(label).append(ChatNetworkTrainer.str[28]).toString());
        return true;
    }
    
    public void onPacketSend(final PacketEvent packetEvent) {
    }
    
    public void onPacketRecv(final PacketEvent packetEvent) {
    }
    
    /**
     * Any packet is handled the same way as a received one.
     */
    public void onPacketAny(final PacketEvent packetEvent) {
        this.onPacketRecv(packetEvent);
    }
    
    /**
     * The argument order (slot before list) selects this gating overload rather than the scoring
     * one.
     */
    public void trainOnce(final String check, final Player player, final int slot, final List list, final double value, final double threshold) {
        if (!PlayerData.hasData(player)) {
            return;
        }
        final PlayerData data = PlayerData.getData(player);
        if (list.size() < 10) {
            return;
        }
        // A window is logged only on the sample where airTicks is exactly 1. The message goes to
        // data.lastPlayer when one is set, and to the player otherwise.
        if (this.enabled && data.airTicks == 1) {
            this.cooldown -= 2;
            if (this.cooldown < 0) {
                this.cooldown = 0;
            }
            Player lastPlayer;
            if (data.lastPlayer == null) {
                lastPlayer = player;
            }
            else {
                lastPlayer = data.lastPlayer;
            }
            this.saveHistory(list, data.onGround, lastPlayer);
            lastPlayer.sendMessage(new StringBuilder(Objects.toString(ChatNetworkTrainer.str[15], "")).append(player.getName()).append(ChatNetworkTrainer.str[22]).append(data.onGround ? ChatNetworkTrainer.str[27] : ChatNetworkTrainer.str[12]).append(ChatNetworkTrainer.str[6]).toString());
        }
        // Scoring needs loadNetworks to have run, since that is where normalizers is created.
        if (this.normalizers != null) {
            this.trainOnce(check, player, list, slot, value, threshold);
        }
        // Trims from the front until nine values remain. For example, 12 entries lose their three
        // oldest, so the next appended sample makes a full window of ten again.
        while (list.size() >= 10) {
            list.remove(0);
        }
    }
    
    public void trainOnce(final String check, final Player player, final List list, final int slot, final double value, final double threshold) {
        if (!PlayerData.hasData(player)) {
            return;
        }
        final PlayerData data = PlayerData.getData(player);
        final double[] array = list.stream().mapToDouble(entry -> (Double) entry).toArray();
        Nd4j.create(array);
        INDArray input;
        try {
            // Tries the default shape first and falls back to an explicit 1x10 row if creation
            // throws.
            input = Nd4j.create(array);
        }
        catch (Exception | Error e) {
            input = Nd4j.create(array, new int[] { 1, 10 });
        }
        final double reportValue = value;
        // Once any network scores below the threshold, the remaining networks count it as a hit too
        boolean flagged = false;
        int i = 0;
        while (i < this.networks.size()) {
            final char c = this.labels[i];
            final MultiLayerNetwork multiLayerNetwork = (MultiLayerNetwork) this.networks.get(i);
            final NormalizerStandardize normalizerStandardize = (NormalizerStandardize) this.normalizers.get(multiLayerNetwork);
            // each network's normalizer standardizes its own copy of the samples
            INDArray scaled = input.dup();
            try {
                // If the normalizer rejects the shape, input is rebuilt as 1x10 and kept, so later
                // networks in the loop use the reshaped input as well.
                normalizerStandardize.transform(scaled);
            }
            catch (IllegalStateException e) {
                input = Nd4j.create(array, new int[] { 1, 10 });
                scaled = input.dup();
                normalizerStandardize.transform(scaled);
            }
            // Takes the second output value of the network as its score.
            double output = multiLayerNetwork.output(scaled).data().asDouble()[1];
            // Example with threshold 0.5: an output of 0.3 sets flagged and adds 1.0 to the
            // distance. An unflagged output of 0.8 is raised to 1.0 and subtracted. Distances
            // never drop below zero.
            if (output < threshold) {
                flagged = true;
            }
            if (flagged) {
                data.distanceHistory[slot][i] += 1.0;
            }
            else {
                if (output < 1.0) {
                    output = 1.0;
                }
                data.distanceHistory[slot][i] -= output;
            }
            if (data.distanceHistory[slot][i] < 0.0) {
                data.distanceHistory[slot][i] = 0.0;
            }
            ++i;
        }
        // The scoring mode is read from settings, using a table entry as the default.
        final String mode = Objects.toString(this.loader.settings.getString(ChatNetworkTrainer.str[8], ChatNetworkTrainer.str[0]), "");
        double total = 0.0;
        double highest = 0.0;
        char best = ' ';
        int j = 0;
        // Sums the slot's distances and tracks the strictly largest one together with its label.
        // If every distance is zero, best stays a space.
        while (j < this.networks.size()) {
            final double distance = data.distanceHistory[slot][j];
            total += distance;
            if (distance > highest) {
                highest = distance;
                best = this.labels[j];
            }
            ++j;
        }
        // Example with distances 2, 0, 1: this mode gives 3/4 = 0.75, the default mode gives the
        // average 1.0, and the highest-value mode below gives 2 with best set to labels[0].
        if (mode.equals(ChatNetworkTrainer.str[18])) {
            total /= 4.0;
        }
        else if (!this.networks.isEmpty()) {
            total /= this.networks.size();
        }
        mode.equals(ChatNetworkTrainer.str[5]);
        if (mode.equals(ChatNetworkTrainer.str[16])) {
            total = highest;
        }
        // scheduleSyncDelayedTask with a delay of zero runs the notifier on the server's main
        // thread at the next tick.
        Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(PluginMain.instance, new ViolationNotifier(this, player, check, best, total, reportValue, data, slot), 0L);
    }
    
    @EventHandler
    public void onChat(final AsyncPlayerChatEvent asyncPlayerChatEvent) {
        if (!this.enabled) {
            return;
        }
        final Player player = asyncPlayerChatEvent.getPlayer();
        // Only operators can use these chat commands.
        if (!player.isOp()) {
            return;
        }
        final String lowerCase = asyncPlayerChatEvent.getMessage().toLowerCase();
        if (lowerCase.equals(ChatNetworkTrainer.str[29])) {
            // The files are named after the numeric index, not a label character.
            final File file = new File(new StringBuilder(String.valueOf(this.dataDir)).append("").append(this.index).append(ChatNetworkTrainer.str[20]).toString());
            final File file2 = new File(new StringBuilder(String.valueOf(this.dataDir)).append("").append(this.index).append(ChatNetworkTrainer.str[13]).toString());
            file.delete();
            file2.delete();
            player.sendMessage(new StringBuilder(ChatNetworkTrainer.str[9]).append(this.index).append(ChatNetworkTrainer.str[14]).toString());
            --this.index;
            --this.lastIndex;
            // When the index goes below zero, index is reset to 0 and lastIndex to 1.
            if (this.index < 0) {
                this.index = 0;
                this.lastIndex = 1;
            }
            // The command message is cancelled so it is not broadcast. Processing continues, so a
            // message can also match the prefix command below.
            asyncPlayerChatEvent.setCancelled(true);
        }
        if (ChatNetworkTrainer.str[30] == null || !lowerCase.startsWith(ChatNetworkTrainer.str[30])) {
            return;
        }
        // Closes the log and reports the session id. If the message also contains the extra
        // keyword, a DelayedPunishTask is scheduled asynchronously one tick later.
        this.closeLog();
        player.sendMessage(new StringBuilder(ChatNetworkTrainer.str[4]).append(this.sessionId).toString());
        if (lowerCase.contains(ChatNetworkTrainer.str[31])) {
            player.sendMessage(ChatNetworkTrainer.str[2]);
            Bukkit.getScheduler().scheduleAsyncDelayedTask(PluginMain.instance, new DelayedPunishTask(this, player), 1L);
        }
        asyncPlayerChatEvent.setCancelled(true);
    }
    
    /**
     * Sums absolute values, and an empty list gives 0. Example: entries -1.5 and 2.0 give 3.5.
     */
    public double sumAbs(final List list) {
        Double value = 0.0;
        if (!list.isEmpty()) {
            final Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                final Double entry = (Double) iterator.next();
                value = value + Math.abs(entry.doubleValue());
            }
        }
        return value;
    }
    
    /**
     * Returns the smallest angle between two headings in degrees, from 0 to 180. Example: from 350
     * to 10 gives 340 % 360 = 340, which is over 180, so the result is 20.
     */
    public double angleDiff(final double from, final double to) {
        double difference;
        if ((difference = Math.abs(from - to) % 360.0) > 180.0) {
            difference = 360.0 - difference;
        }
        return difference;
    }

    /**
     * Returns the shared array itself, so changes a caller makes to it are seen by every other
     * caller.
     */
    public static String[] getStrings() {
        return strings;
    }

    public static void setStrings(String[] value) {
        strings = value;
    }
}
