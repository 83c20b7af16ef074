/*
 * Screens items a player takes in the creative inventory and clears the held item when it goes
 * over configured limits. On each creative-inventory event, onCreativeInventory passes the cursor
 * item to checkCreativeItem. That method compares every enchantment level against one limit and,
 * for splash potions only, every custom effect amplifier against another. When a limit is passed,
 * the cursor is set to air and an alert naming the player is sent. The static initializer fills
 * msg with the config keys and message texts that all of these steps use.
 */
package ixveza;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;

public class CreativeItemModule extends Module implements Listener {
    @Override
    public void onDisable() {
        // Removes this listener from the creative-event handlers, so disabled modules stop
        // checking items.
        InventoryCreativeEvent.getHandlerList().unregister(this);
    }

    private static PluginMain[] sharedConfigs;
    private static final String[] msg;
    @EventHandler
    public void onCreativeInventory(InventoryCreativeEvent e) {
        PluginMain[] configs = getSharedConfigs();
        checkCreativeItem(e.getWhoClicked(), e.getCursor(), e );
        if (configs == null) PluginMain.setFlags(new int[4]);
    }

    public void checkCreativeItem(HumanEntity h, ItemStack stack, InventoryCreativeEvent e) {
        if (h==null||!(h instanceof Player)) {
            return;
        }
        Player p = (Player) h;
        // Exempt players are skipped unless the boolean under msg[7] is true; it defaults to
        // false.
        if (PluginMain.alerts.isExempt(p) && !super.getConfigBoolean(msg[7], false)) {
            return;
        }
        if (PluginMain.instance.debugPlayers.contains(p.getName())) {
            p.sendMessage(msg[5]);
        }
        // With no cursor item there is nothing to inspect, so only the debug note is sent.
        if (stack == null) {
            if (PluginMain.instance.debugPlayers.contains(p.getName())) p.sendMessage(msg[2]);
            return;
        }

        Map<Enchantment, Integer> enchs = stack.getEnchantments();
        // Each enchantment over the limit clears the cursor and sends its own alert, so two bad
        // enchantments give two alerts. A limit of 0 or less turns this check off: with the
        // default 100, level 127 is flagged, while with a limit of 0 nothing is flagged.
        if (enchs != null)
            for (Map.Entry<Enchantment, Integer> ench: stack.getEnchantments().entrySet()) {
                int level = ench.getValue();
                int maxLevel = super.getConfigInt(msg[1], 100);
                if (level > maxLevel && maxLevel > 0) {
                    e.setCursor(new ItemStack(Material.AIR));
                    PluginMain.alerts.send(p.getName() + msg[8] + stack.getType() + msg[10] + level + msg[9]);
                }
            }

        // A negative limit means no limit: -1 becomes Integer.MAX_VALUE, so no amplifier can pass
        // it.
        int maxPotionLevel = super.getConfigInt(msg[0], 2);
        if (maxPotionLevel < 0) {
            maxPotionLevel = Integer.MAX_VALUE;
        }
        if (PluginMain.instance.debugPlayers.contains(p.getName())) {
            p.sendMessage(msg[3] + stack.getType());

        }
        // Only splash potions get the effect check; every other item, other potion kinds included,
        // stops here.
        if (!stack.getType().equals(Material.SPLASH_POTION)) {
           return;
        }

        PotionMeta meta = (PotionMeta) stack.getItemMeta();
        int highestLevel = 0;
        boolean overLimit = false;
        for (PotionEffect potionEffect : meta.getCustomEffects()) {
            if (PluginMain.instance.debugPlayers.contains(p.getName())) p.sendMessage(potionEffect.getType() + msg[11] + potionEffect.getAmplifier());
            // The magnitude is compared, so an amplifier of -5 with limit 2 is over the limit.
            // highestLevel only grows for positive amplifiers, so if only negative ones are over,
            // the alert reports 0.
            if (Math.abs(potionEffect.getAmplifier()) > maxPotionLevel) {
                overLimit = true;
                highestLevel = (potionEffect.getAmplifier() > highestLevel) ? potionEffect.getAmplifier() : highestLevel;
            }
        }
        // All the effects of one potion lead to at most one alert.
        if (overLimit) {
            e.setCursor(new ItemStack(Material.AIR));
            PluginMain.alerts.send(p.getName() + msg[4] + stack.getType() + msg[12] + highestLevel + "");
        }



    }

    public static void setSharedConfigs(PluginMain[] sharedConfigs) {
        CreativeItemModule.sharedConfigs = sharedConfigs;
    }

    public static PluginMain[] getSharedConfigs() {
        return sharedConfigs;
    }

    static {
        // Decodes msg from two blocks of length-prefixed segments. The first segment of the first
        // block is 18 chars long, and each later length is read from the char after the previous
        // segment. Each char is XORed with xorKey ^ mask, where mask cycles through seven values
        // by position in the segment. Each decoded segment fills the next slot of the 13-entry
        // array.
        String[] strings = new String[13];
        int count = 0;
        setSharedConfigs(new PluginMain[2]);
        // Two encoded blocks, each made of length-prefixed segments
        String encoded = "";
        int length = encoded.length();
        int segmentLength = 18;
        int xorKey = 126;
        boolean secondBlock = false;
        int pos = -1;
        while (length > 0) {
            // pos starts at -1 and then points at a length char, so this step moves onto the first
            // char of the segment.
            pos++;
            char[] chars = encoded.substring(pos, pos + segmentLength).toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 111;
                        break;
                    case 1:
                        mask = 87;
                        break;
                    case 2:
                        mask = 3;
                        break;
                    case 3:
                        mask = 111;
                        break;
                    case 4:
                        mask = 92;
                        break;
                    case 5:
                        mask = 67;
                        break;
                    default:
                        mask = 42;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (xorKey ^ mask));
                i++;
            } while (i < chars.length);
            strings[count++] = new String(chars).intern();
            if ((pos += segmentLength) < length) {
                segmentLength = encoded.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            // After the first block, the second block is read the same way, with a first segment
            // of 3 chars and key 95. The loop ends once that block is used up.
            encoded = "";
            length = encoded.length();
            segmentLength = 3;
            xorKey = 95;
            secondBlock = true;
            pos = -1;
        }
        msg = strings;
    }

    public CreativeItemModule(String name, String configKey) {
        // The module's third super argument is the decoded msg[6], so msg must already be filled;
        // the static block above runs before any instance is built.
        super(name, configKey, msg[6]);
        super.register(this);
        if(PluginMain.getFlags()==null) setSharedConfigs(new PluginMain[4]);

    }


}
