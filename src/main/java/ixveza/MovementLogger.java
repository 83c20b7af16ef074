/*
 * Collects per-player movement measurements and writes them to files. onSetup registers a
 * PacketHistoryLimiter for each supported client packet type. onDamage turns the x/z floats in the
 * attacker's interactHistory into one ratio per hit, then appends it to distanceLog or speedLog
 * depending on the shared sneaking flag. onToggleSneak flips that flag and, when the player looks
 * straight down, flushes both logs through saveLog and resets the counters. processDistance
 * separately scores successive distances into verticalOffset.
 */
package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketContainer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;

public class MovementLogger extends Module implements Listener {

    /**
     * Set by the constructor, so it refers to the most recently constructed module.
     */
    public static MovementLogger instance;
    List watchedPackets;
    public MovementLogger(String name, String configKey) {
        super(name, configKey, strings8[8]);
        super.register(this);
        instance = this;
    }

    @Override
    public void onDisable() {

    }

    @Override
    public void onPlayer(Player p) {

    }

    @Override
    public void onSetup() {
        // Set up a packet listener for every supported client packet
        watchedPackets = new ArrayList<>();
        watchedPackets.add(strings8[6]);
        watchedPackets.add(strings8[3]);
        watchedPackets.add(strings8[9]);


    Iterable<PacketType> types = PacketType.values();
    System.out.println(strings8[10] + types.toString());
    for (PacketType pt : types) {
        if (pt.isClient() && pt.isSupported())
        {
            // Each matching type gets its own listener wrapping a one-element array.
            protocolManager.addPacketListener(new PacketHistoryLimiter(this, PluginMain.instance, ListenerPriority.NORMAL, new PacketType[]{pt}));
        }
    }
    }






    @EventHandler
    public void onToggleSneak(PlayerToggleSneakEvent event)
    {
        Player p = event.getPlayer();
        // Only the release of sneak gets past this check, so one full press and release flips the
        // mode once.
        if (event.isSneaking()) return;
        // sneaking is a single module field, so any player's toggle changes the mode that onDamage
        // uses for every player.
        if (sneaking) {
            sneaking = false;
        } else {
            sneaking = true;

        }
        p.sendMessage(strings8[11] + sneaking);
        // A pitch above 89 degrees means looking almost straight down; only then are both logs
        // saved and the buffers and counters cleared.
        if (p.getLocation().getPitch() > 89)
        {
            p.sendMessage(strings8[15]);
            saveLog(strings8[1], distanceLog.toString());
            saveLog(strings8[12], speedLog.toString());
            distanceLog = new StringBuilder();
            speedLog = new StringBuilder();
            hitCount = 0;
            swingCount = 0;

        }
    }
    ArrayList history = new ArrayList<>();
    boolean sneaking = false;
    int hitCount = 0;
    int swingCount = 0;
    //Write String data to a file.
    public void saveLog(String fileName, String data)
    {
        // The path is strings8[7] + fileName + strings8[13]; an existing file at that path is
        // overwritten.
        try (FileOutputStream fos = new FileOutputStream(strings8[7] + fileName + strings8[13])) {
            ObjectOutputStream oos;
            oos = new ObjectOutputStream(fos);
            // writeObject stores the String in Java serialization format, so the file must be read
            // back with ObjectInputStream rather than as plain text.
            oos.writeObject(data);
            oos.close();
        }
        catch (IOException e)
        {
            // Failures are printed and swallowed, so onToggleSneak still clears the buffers after
            // a failed write.
            e.printStackTrace();
        }
    }
    @EventHandler
    public void onDamage(EntityDamageByEntityEvent event)
    {
        if (!(event.getDamager() instanceof Player))
            return;
        Player p = (Player) event.getDamager();
        PlayerData pd = PlayerData.getData(p);
        boolean sent = false;
        float firstX = 0;
        float firstZ = 0;
        float lastX = 0;
        float lastZ = 0;
        List<Double> deltas = new ArrayList<>();
        for (Iterator<PacketContainer> i = pd.interactHistory.iterator(); i.hasNext();)
        {
            PacketContainer packet = i.next();
            // Float fields 0 and 1 of each packet are taken as x and z.
            float x = packet.getFloat().read(0);
            float z = packet.getFloat().read(1);
            if (!sent) {
                firstX = x;
                firstZ = z;
                sent = true;
                // the first packet only sets where the deltas start from
                lastX = x;
                lastZ = z;
                continue;
            }
            // Each step's size is the Manhattan distance |dx| + |dz|; for example, (0,0) to (3,4)
            // gives 7.
            deltas.add(Math.abs((double) (lastX - x)) + Math.abs((double) (lastZ - z)));
            lastX = x;
            lastZ = z;
        }
        double attackSpeed = Math.abs(core.average(deltas));
        // Net Manhattan displacement from the first to the last packet is divided by attackSpeed;
        // for example, points (0,0), (1,0), (1,1) give deltas 1 and 1 and a displacement of 2.
        float average = (float) ((Math.abs((double) (lastX - firstX)) + Math.abs((double) (lastZ - firstZ))) / attackSpeed);
        if (sneaking) {
            hitCount++;
            // The counter rises before the check, so at most 100 values are appended per mode
            // until onToggleSneak resets it; later hits only send a message.
            if (hitCount > 100)
            {
                p.sendMessage(strings8[14]);
                return;
            }
            distanceLog.append(average + " ");
        } else {
            swingCount++;
            if (swingCount > 100)
            {
                p.sendMessage(strings8[4]);
                return;
            }
            speedLog.append(average + " ");
        }
    }
    StringBuilder distanceLog = new StringBuilder();
    StringBuilder speedLog = new StringBuilder();

    public void processDistance(Player p, double distance)
    {
        if (!(distance > 2))
        {
            // Small movements are only reported and not scored
            p.sendMessage(strings8[2] + distance);
            lastDistance = distance;
            return;
        } else {
            p.sendMessage(strings8[0] + distance);
        }
        double difference = Math.abs(distance - lastDistance);
        boolean tooBig = false;
        // Only a change strictly between 0.2 and 1.0 counts; for example, 3.0 after 2.5 gives 0.5
        // and adds 1, while 3.0 after 1.5 gives 1.5 and subtracts 0.75.
        if (difference < 1.0 && difference > 0.2) tooBig = true;
        if (tooBig)
        {
            verticalOffset += 1;

        } else {
            verticalOffset -= 0.75;

        }
        p.sendMessage(strings8[16] + verticalOffset);
        // Starting from 0, nine consecutive mid-range changes reach 9, which sends strings8[5] and
        // resets the score; the floor at 0 stops other changes from building up credit.
        if (verticalOffset > 8)
        {
            p.sendMessage(strings8[5]);
            verticalOffset = 0;
        } else if (verticalOffset < 0) verticalOffset = 0;
        lastDistance = distance;
    }
    double verticalOffset = 0;
    /**
     * Updated on both the reporting and the scoring path, so small distances also serve as the
     * baseline for the next difference.
     */
    double lastDistance = 0;
    private static final String[] strings8;
    static
    {
        // Decodes the string table from two length-prefixed blocks
        String[] decoded = new String[17];
        int count = 0;
        String data = "";
        int length = data.length();
        char chunkLength = '\u0011';
        int pos = -1;
        int key = 64;
        boolean secondBlock = false;
        // Each pass XORs one chunk with key ^ mask, where mask cycles through seven constants by
        // position; the char after a chunk gives the next chunk's length, and once the first block
        // ends the loop restarts on a second block with key 52 and first length 18.
        while (length > 0)
        {
            String chunk = data.substring(++pos, pos + chunkLength);
            char[] chars = chunk.toCharArray();
            int j = 0;
            do
            {
                int mask;
                switch (j % 7)
                {
                    case 0:
                        mask = 34;
                        break;
                    case 1:
                        mask = 58;
                        break;
                    case 2:
                        mask = 71;
                        break;
                    case 3:
                        mask = 63;
                        break;
                    case 4:
                        mask = 122;
                        break;
                    case 5:
                        mask = 94;
                        break;
                    default:
                        mask = 80;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
                j++;
            } while (j < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < length)
            {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondBlock)
            {
                break;
            }
            data = "";
            length = data.length();
            chunkLength = '\u0012';
            pos = -1;
            key = 52;
            secondBlock = true;
        }
        strings8 = decoded;
    }
}
