/*
 * Watches incoming block-dig packets and flags a finished dig whose block position differs from
 * where the player last started digging. For each player, a start packet records its position in
 * PlayerData.lastBlockPos, and a stop or abort packet clears it, so a stop is compared only with
 * the most recent start. A mismatch cancels the packet, raises the player's fallDistance counter
 * by one and schedules a DelayedActionTask with a limit of 8. Other packets that pass the filters
 * lower that counter by one, not below zero.
 */
package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.comphenix.protocol.wrappers.EnumWrappers;

import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

class DigPacketListener extends PacketAdapter {
    final BlockDigListener owner;
    /**
     * Dig types this listener acts on; a packet of any other type returns before any player state
     * is touched.
     */
    private final Set allowedTypes;
    private final EnumWrappers.PlayerDigType startType;
    private final EnumWrappers.PlayerDigType stopType;
    private final EnumWrappers.PlayerDigType abortType;
    /**
     * Name of the boolean setting that switches this check on or off, assigned once by the static
     * block below.
     */
    private static final String settingKey;

    /**
     * The caller supplies the three dig types, and each packet's type is compared with them by
     * equals, so they decide which packets count as start, stop and abort.
     */
    DigPacketListener(BlockDigListener owner, Plugin plugin, ListenerPriority priority, PacketType[] types, Set allowedTypes,
            EnumWrappers.PlayerDigType startType, EnumWrappers.PlayerDigType stopType,
            EnumWrappers.PlayerDigType abortType) {
        super(plugin, priority, types);
        this.owner = owner;
        this.allowedTypes = allowedTypes;
        this.startType = startType;
        this.stopType = stopType;
        this.abortType = abortType;
    }

    /**
     * Reads the first block position and dig type from the packet, updates the per-player dig
     * state, and only then decides between penalty and decay.
     */
    public void onPacketReceiving(PacketEvent event) {
        PluginMain[] guard = MovementMonitor.getGuard();
        // The setting defaults to true, so the check runs when the key is absent from the
        // settings.
        if (!BlockDigListener.instance.settings.getBoolean(settingKey, true)) {
            return;
        }

        Player player = event.getPlayer();
        PlayerData data = PlayerData.getData(player);
        PacketContainer packet = event.getPacket();
        BlockPosition position = packet.getBlockPositionModifier().read(0);
        EnumWrappers.PlayerDigType type = packet.getPlayerDigTypes().read(0);

        Object directionValue;
        if (guard == null) {
            directionValue = this.allowedTypes;
        } else {
            if (!this.allowedTypes.contains(type)) {
                return;
            }
            directionValue = packet.getDirections().read(0);
        }
        EnumWrappers.Direction direction = (EnumWrappers.Direction) directionValue;

        // set when a finished dig does not match the block the digging started on
        boolean mismatch = false;
        boolean matches = type.equals(this.startType);
        if (guard != null) {
            if (matches) {
                // Remember where digging began so that a later stop packet can be compared against
                // it.
                data.lastBlockPos = position;
            }

            matches = type.equals(this.stopType);
            if (matches) {
                BlockPosition lastPos = data.lastBlockPos;
                // A stop with no recorded start, or at a different position, counts as a mismatch;
                // for example, a start at (10,64,5) followed by a stop at (10,64,6) sets mismatch.
                if (lastPos == null || !lastPos.equals(position)) {
                    mismatch = true;
                }
                // Cleared after every stop, so a second stop without a new start is also treated
                // as a mismatch.
                data.lastBlockPos = null;
            }

            matches = type.equals(this.abortType);
        }

        // An abort discards the start position, so a stop that follows it without a new start is a
        // mismatch.
        if (matches) {
            data.lastBlockPos = null;
        }

        double limit = 8.0D;
        if (guard == null) {
            return;
        }

        if (mismatch) {
            // When exemptions are enabled, players with the mining-ability exemption skip the
            // penalty and their counter is left unchanged.
            if (PluginMain.exemptionsEnabled && PluginMain.exemptions.hasMiningAbility(player)) {
                return;
            }

            // Dropping the packet keeps the server from processing the mismatched dig; the task is
            // scheduled with a delay of 0 ticks, so Bukkit runs it on the main thread on the next
            // tick.
            event.setCancelled(true);
            data.fallDistance += 1.0D;
            Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(PluginMain.plugin, new DelayedActionTask(this, player, data, limit), 0L);
        } else {
            // A packet without a mismatch lets the counter decay by one; for example, 0.5 becomes
            // -0.5 and is then clamped to 0.
            data.fallDistance -= 1.0D;
            if (data.fallDistance < 0.0D) {
                data.fallDistance = 0.0D;
            }
        }
    }

    static BlockDigListener getOwner(DigPacketListener listener) {
        return listener.owner;
    }

    // Decodes the setting key.
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        int seed = 67;
        // The loop alternates between two states: one transforms the current character and
        // advances the index, the other ends the loop once every character is done.
        boolean checkDone = length > 1;
        String decoded = null;

        while (length > 0) {
            if (!checkDone) {
                int key;
                switch (index % 7) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 16;
                    break;
                case 4:
                    key = 14;
                    break;
                case 5:
                    key = 58;
                    break;
                default:
                    key = 11;
                }

                // Each character is XORed with seed ^ key, where the key cycles through seven
                // values by index modulo 7, so the eighth character reuses the first key.
                chars[index] = (char) (chars[index] ^ (seed ^ key));
                ++index;
                checkDone = true;
                continue;
            }

            if (length <= index) {
                decoded = new String(chars).intern();
                break;
            }

            checkDone = false;
        }

        settingKey = decoded;
    }
}
