/*
 * Listens for CrackShot weapon damage and weapon shot events, adds the player to
 * PluginMain.recentlyActive and schedules a follow-up task after a configured delay. Two config
 * keys, decoded at class load, hold the delays for the two events. The config value is scaled by
 * PluginMain.tickRate over 20 and cast to long: 10 gives 10 ticks at tickRate 20 and 20 at
 * tickRate 40, while 2.9 becomes 2 at tickRate 20.
 */
package ixveza;

import com.shampaggon.crackshot.CSUtility;
import com.shampaggon.crackshot.events.WeaponDamageEntityEvent;
import com.shampaggon.crackshot.events.WeaponShootEvent;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class CrackShotListener implements Listener {
    CSUtility csUtility;
    /**
     * keys[0] is the delay key for damage events and keys[1] the one for shots.
     */
    private static final String[] keys;

    static {
        final String[] decoded = new String[2];
        int count = 0;
        final String packed = "";
        final int packedLength = packed.length();
        // The first chunk length is fixed; later ones come from the char after each chunk.
        int chunkLength = 36;
        int index = -1;

        // Each chunk is prefixed by the length of the next one
        while (packedLength > 0) {
            index++;
            decoded[count++] = decode(packed.substring(index, index + chunkLength));

            // Stops once the index passes the end of the packed text; otherwise the char at index
            // gives the next chunk's length.
            if ((index += chunkLength) >= packedLength) {
                break;
            }

            chunkLength = packed.charAt(index);
        }

        keys = decoded;
    }

    @EventHandler
    public void onWeaponDamage(WeaponDamageEntityEvent e) {
        final boolean checkType = RuntimeFlags.enabled();
        final Entity damager = e.getDamager();

        // Damage from a non-player is skipped only when RuntimeFlags.enabled() is true.
        if (checkType && !(damager instanceof Player)) {
            return;
        }

        final Player player = (Player) damager;
        PluginMain.recentlyActive.add(player.getName());
        new WeaponDamageTask(this, player).runTaskLater(PluginMain.plugin, (long) (PluginMain.configManager.getDouble(keys[0]) * PluginMain.tickRate / 20.0));
    }

    @EventHandler
    public void onWeaponShoot(WeaponShootEvent e) {
        final boolean skipCheck = RuntimeFlags.bypassed();
        final Player player = e.getPlayer();

        // getPlayer is typed as Player, so this test filters only a null player, and only when no
        // bypass is active.
        if (!skipCheck && !(player instanceof Player)) {
            return;
        }

        PluginMain.recentlyActive.add(player.getName());
        new WeaponShootTask(this, player).runTaskLater(PluginMain.plugin, (long) (PluginMain.configManager.getDouble(keys[1]) * PluginMain.tickRate / 20.0));
    }

    /**
     * Each char is XORed with 3 and its position's value from mask, then interned.
     */
    private static String decode(final String value) {
        final char[] chars = value.toCharArray();
        int position = 0;

        do {
            chars[position] = (char) (chars[position] ^ (3 ^ mask(position)));
            position++;
        } while (position < chars.length);

        return new String(chars).intern();
    }

    private static int mask(final int position) {
        switch (position % 7) {
            case 0:
                return 61;
            case 1:
                return 114;
            case 2:
                return 14;
            case 3:
                return 120;
            case 4:
                return 108;
            case 5:
                return 39;
            default:
                return 95;
        }
    }
}
