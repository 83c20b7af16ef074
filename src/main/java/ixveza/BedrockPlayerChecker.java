/*
 * Decides whether a player joined through the Bedrock bridge and, for such players, exempts them
 * from a fixed set of movement and combat checks. A shared instance is created lazily by
 * getInstance or set by the constructor. isBedrock first tests the player name against a
 * configured prefix and consults Floodgate only when allowAll is set. In the non-bypass path,
 * disableFeatures walks Module.registry and adds the player's UUID to each module whose registry
 * key is in its list, using typeOf for that lookup.
 */
package ixveza;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.geysermc.floodgate.FloodgateAPI;
import org.geysermc.floodgate.api.FloodgateApi;

public class BedrockPlayerChecker {
    private static BedrockPlayerChecker instance;
    /**
     * Config key for the name prefix, decoded once at class load; decode returns null for an empty
     * input.
     */
    private static final String prefix = decode("");

    public static boolean hasInstance() {
        return instance != null;
    }

    /**
     * When RuntimeFlags.enabled() is false the current instance is returned as is, possibly null;
     * otherwise one with allowAll false is created on first use.
     */
    public static BedrockPlayerChecker getInstance() {
        if (!RuntimeFlags.enabled()) {
            return instance;
        }

        if (instance == null) {
            instance = new BedrockPlayerChecker(false);
        }

        return instance;
    }

    private boolean allowAll = false;

    /**
     * Each construction replaces the shared instance, so the last checker built is the one
     * getInstance returns.
     */
    public BedrockPlayerChecker(boolean allowAll) {
        this.allowAll = allowAll;
        instance = this;
    }

    /**
     * A prefix match counts as Bedrock in every case; Floodgate is asked only when allowAll is set
     * and no bypass is active. Example: with bypass off, allowAll false and no prefix match, the
     * result is false without touching Floodgate.
     */
    public boolean isBedrock(final Player player) {
        final boolean bypass = RuntimeFlags.bypassed();
        final String prefix = PluginMain.configManager.getString(BedrockPlayerChecker.prefix, "").replace("", "");
        final boolean hasPrefix = player.getName().startsWith(prefix);

        if (bypass) {
            return hasPrefix;
        }

        if (hasPrefix) {
            return true;
        }

        if (!this.allowAll) {
            return false;
        }

        // The legacy static FloodgateAPI call is tried first; any Exception or Error, such as a
        // missing class, drops to the current FloodgateApi lookup by UUID.
        try {
            return FloodgateAPI.isBedrockPlayer(player);
        }
        catch (Exception | Error e) {
            // Older Floodgate API is missing, fall back to the current one
            return FloodgateApi.getInstance().isFloodgatePlayer(player.getUniqueId());
        }
    }

    public void disableFeatures(final Player player) {
        final boolean bypass = RuntimeFlags.bypassed();
        final UUID uuid = player.getUniqueId();
        final List<CheatType> types = new ArrayList<>();
        types.add(CheatType.Speed);
        types.add(CheatType.Flight);
        types.add(CheatType.Spider);
        types.add(CheatType.NoFall);
        types.add(CheatType.Jump);
        types.add(CheatType.Elytra);
        types.add(CheatType.Knockback);
        types.add(CheatType.AutoBow);
        final Iterator iterator = Module.registry.values().iterator();
        // Without a bypass, checkNext alternates the loop between asking hasNext and consuming
        // next, so each module is fetched on every second pass.
        boolean checkNext = !bypass;

        if (bypass) {
            PluginMain.setMarker(new int[2]);
        }

        while (true) {
            boolean proceed;

            if (checkNext) {
                proceed = iterator.hasNext();
            }
            else {
                final Module module = (Module) iterator.next();
                proceed = types.contains(typeOf(module));

                if (!bypass) {
                    if (proceed) {
                        module.addExempt(uuid);
                    }

                    checkNext = true;
                    continue;
                }
            }

            // In the non-bypass path this return is the way out of the loop, reached once hasNext
            // is false.
            if (!proceed) {
                if (!bypass) {
                    return;
                }

                checkNext = true;
                continue;
            }

            checkNext = false;
        }
    }

    // The type the module is registered under in Module.registry.
    private static CheatType typeOf(final Module module) {
        // Compares by identity, so a module registered under several keys yields the first key
        // met; a module not found gives null, which types.contains treats as no match.
        for (final Object entry : Module.registry.entrySet()) {
            if (((Map.Entry) entry).getValue() == module) {
                return (CheatType) ((Map.Entry) entry).getKey();
            }
        }
        return null;
    }

    /**
     * Each char is XORed with 39 and with its position's value from mask, then interned; an empty
     * string returns null before the do-while runs.
     */
    private static String decode(final String value) {
        final char[] chars = value.toCharArray();
        if (chars.length == 0) return null;
        int position = 0;

        do {
            chars[position] = (char) (chars[position] ^ (39 ^ mask(position)));
            position++;
        } while (position < chars.length);

        return new String(chars).intern();
    }

    /**
     * The values repeat every seven positions, so position 8 uses the same value as position 1.
     */
    private static int mask(final int position) {
        switch (position % 7) {
            case 0:
                return 95;
            case 1:
                return 21;
            case 2:
                return 114;
            case 3:
                return 77;
            case 4:
                return 124;
            case 5:
                return 78;
            default:
                return 77;
        }
    }
}
