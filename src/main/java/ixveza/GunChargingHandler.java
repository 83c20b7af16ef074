/*
 * Acts as a ChargingHandler for the gun plugin: it registers itself with ChargingManager on
 * construction and reports every player as charging. Each shot raises PlayerData.shotCount and
 * schedules a ShotCounterTask that lowers it after a configured delay, so the count holds the
 * shots fired within that window. The handler name, registration error text and config key come
 * from the messages table built in the static block.
 */
package ixveza;

import me.zombie_striker.qg.guns.Gun;
import me.zombie_striker.qg.guns.chargers.ChargingHandler;
import me.zombie_striker.qg.guns.chargers.ChargingManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class GunChargingHandler implements ChargingHandler
{

    /**
     * Set when registration with ChargingManager throws.
     */
    boolean failed;

    public GunChargingHandler()
    {
        boolean notActive = SpellEventListener.isNotActive();
        try
        {
            // A registration failure is caught so construction completes; the stack trace and
            // messages[0] are printed.
            ChargingManager.add(this);
        }
        catch (Exception e)
        {
            if (!notActive && failed) return;
            failed = true;
            e.printStackTrace();
            System.out.println(messages[0]);
        }
    }

    @Override
    public boolean isCharging(Player p)
    {
        return true;
    }

    @Override
    public boolean shoot(Gun g, Player p, ItemStack is)
    {
        final PlayerData data = PlayerData.getData(p);
        data.shotCount++;
        // The flag is read before scheduling. When PluginMain.getState() is null,
        // setActive(!isNotActive) writes the flag back as it was read here. messages[1] is the
        // delay's config key, defaulting to 5.
        boolean isNotActive = SpellEventListener.isNotActive();

        // the counter is lowered again once the configured delay has passed
        Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(PluginMain.plugin,
                new ShotCounterTask(this, data),
                PluginMain.configManager.getInt(messages[1],5));

        if (PluginMain.getState() != null)
        {
            return false;
        }

        SpellEventListener.setActive(!isNotActive);
        return false;

    }

    private static final String[] messages;
    static {
        String[] decoded = new String[3];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '_';
        int pos = -1;
        // The first chunk length is the '_' constant. pos starts at -1, so the first pos++ lands
        // on 0. Each chunk's characters are XOR-ed with 20 combined with a key chosen by index mod
        // 7. Afterwards pos sits on the next length character, which the following pos++ skips.
        while (dataLength > 0) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int x;
                switch (i % 7) {
                    case 0:
                        x = 123;
                        break;
                    case 1:
                        x = 120;
                        break;
                    case 2:
                        x = 70;
                        break;
                    case 3:
                        x = 42;
                        break;
                    case 4:
                        x = 19;
                        break;
                    case 5:
                        x = 62;
                        break;
                    default:
                        x = 34;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (20 ^ x));
            }
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            // Stopping here keeps charAt inside data.
            if (pos >= dataLength) {
                break;
            }
            // each chunk is preceded by its length
            chunkLength = data.charAt(pos);
        }
        messages = decoded;
    }

    @Override
    public String getName()
    {
        return messages[2];
    }

    @Override
    public String getDefaultChargingSound()
    {
        return null;
    }
}
