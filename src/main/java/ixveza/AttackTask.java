/*
 * Checks a player's attack packet for hits made from too far away and scores each suspicious hit
 * into a running per-player total. The run method reads the target entity and use action from the
 * packet, ignores anything but attacks, then exits early unless the hit passes every filter on
 * reach, sprint or sneak state, target type and repeated position. A hit that passes all of them
 * adds a score to the shared pending-boost map, and the logger decides when that total is reported
 * and cleared. Message and setting keys come from a string table built once in the static
 * initializer.
 */
package ixveza;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.WrappedEnumEntityUseAction;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Holds one intercepted packet with its event and sender so the check can run later as a Runnable.
 */
class AttackTask implements Runnable {

    final DamageShieldListener plugin;
    private final PacketContainer packet;
    private final PacketEvent event;
    private final Player player;
    private static final String[] strings;

    static {
        // Decodes the string table from two encoded blobs of length-prefixed chunks
        String[] decoded = new String[13];
        int count = 0;
        String blob = "";
        int blobLength = blob.length();
        int chunkLength = '!';
        int position = -1;
        int key = 24;
        boolean lastBlob = false;
        // Each chunk is preceded by one char giving its length, so position skips that char before
        // taking a substring and then reads the next length at the chunk's end; after the first
        // blob runs out, the loop resets once for the second blob with its own first length and
        // key.
        while (blobLength > 0) {
            position++;
            decoded[count++] = decode(blob.substring(position, position + chunkLength), key);
            position += chunkLength;
            if (position < blobLength) {
                chunkLength = blob.charAt(position);
                continue;
            }
            if (lastBlob) {
                break;
            }
            lastBlob = true;
            blob = "";
            blobLength = blob.length();
            chunkLength = '#';
            position = -1;
            key = 97;
        }
        strings = decoded;
    }

    /**
     * Each char is XORed with the key XORed with one of seven masks, picked by the char's index
     * modulo 7, so the mask pattern repeats every seven chars.
     */
    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 38;
                    break;
                case 1:
                    mask = 28;
                    break;
                case 2:
                    mask = 69;
                    break;
                case 3:
                    mask = 99;
                    break;
                case 4:
                    mask = 106;
                    break;
                case 5:
                    mask = 72;
                    break;
                default:
                    mask = 33;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    AttackTask(DamageShieldListener plugin, PacketContainer packet, PacketEvent event, Player player) {
        this.plugin = plugin;
        this.packet = packet;
        this.event = event;
        this.player = player;
    }

    @Override
    public void run() {
        Entity entity;
        try {
            entity = packet.getEntityModifier(this.event).read(0);
            // A missing target or a failed read ends the check; players on the debug list get a
            // message, and nobody else is told.
            if (entity == null) {
                if (plugin.core.debugPlayers.contains(player.getName())) {
                    player.sendMessage(strings[7]);
                }
                return;
            }
        } catch (RuntimeException e) {
            if (plugin.core.debugPlayers.contains(player.getName())) {
                player.sendMessage(strings[12]);
            }
            return;
        }
        // The action is read through both packet accessors, with failures ignored, because either
        // may fail to read; the wrapped enum is used only when the plain read gave null, and with
        // neither there is nothing to check.
        EnumWrappers.EntityUseAction action = null;
        try {
            action = packet.getEntityUseActions().read(0);
        } catch (Exception e) {
        }
        WrappedEnumEntityUseAction enumAction = null;
        try {
            enumAction = packet.getEnumEntityUseActions().read(0);
        } catch (Exception | Error e) {
        }
        if (action == null) {
            if (enumAction != null) {
                action = enumAction.getAction();
            } else {
                return;
            }
        }
        if (action.equals(EnumWrappers.EntityUseAction.ATTACK)) {
            PlayerData data = PlayerData.getData(player);
            if (data.afkTicks > 0) {
                return;
            }
            try {
                // The block-history size is capped at 10, divided by 1.5 with truncation, then
                // floored at 1, so 7 gives 4, 10 gives 6 and 0 gives 1; targets closer than 1.5
                // blocks double it, which later halves their score.
                int ping = data.blockHistory.size();
                ping = ping > 10 ? 10 : ping;
                ping = (int) (ping / 1.5);
                ping = ping < 1 ? 1 : ping;
                double distance = player.getLocation().distance(entity.getLocation());
                int side = distance < 1.5 ? -1 : (distance == 1.5 ? 0 : 1);
                if (side < 0) {
                    ping = ping * 2;
                }
                boolean noNotice = true;
                if (plugin.core.hitTypes.contains(entity.getType())) {
                    noNotice = false;
                }
                if (entity instanceof LivingEntity) {
                    LivingEntity livingEntity = (LivingEntity) entity;
                    if (livingEntity.getHealth() >= livingEntity.getMaxHealth()) {
                        noNotice = false;
                    }
                }
                boolean isSwitchingWeapons = false;
                // The target's position with Y set to 0 is compared with the one saved on the last
                // hit; the world check comes first because Bukkit's distance throws for locations
                // in different worlds.
                Location loc = entity.getLocation();
                loc.setY(0);
                if ((data.respawnLocation != null && data.respawnLocation.getWorld() == entity.getWorld() && data.respawnLocation.distance(loc) < 0.22)) {
                    isSwitchingWeapons = true;
                }
                data.respawnLocation = loc;
                double reach = 3.1;
                double rawReach = 3.8;
                if (plugin.core.knockbackTypes.contains(entity.getType())) {
                    reach += 1;
                    rawReach += 1;
                }
                // Distance runs from the player's eyes to one block above the target's feet, and
                // knockback-listed types get one extra block on both limits.
                double eyeDistance = entity.getLocation().add(0, 1, 0).distance(player.getEyeLocation());
                boolean withinReach = eyeDistance < reach;
                boolean isSprintDesyncing = plugin.core.sprintingPlayers.contains(player);
                boolean isTryingToSneakInstantly = plugin.core.sneakingPlayers.contains(player) && eyeDistance > rawReach;
                // Scoring goes on only for a living target that is not hit-listed, not at full
                // health and not at nearly the same spot as the last hit, out of reach, and hit by
                // a player who is sprint-listed or sneak-listed beyond the raw limit.
                if (!(isSprintDesyncing || isTryingToSneakInstantly) || !noNotice || !(entity instanceof LivingEntity) || isSwitchingWeapons || withinReach) {
                    return;
                }
                double reachOff = 0D;
                if (!plugin.settings.getBoolean(strings[3]) || plugin.settings.hasValue(strings[4])) {
                    double maxReach = 3;
                    if (plugin.settings.getBoolean(strings[0])) {
                        maxReach = plugin.settings.getDouble(strings[5]);
                    }
                    double maxDeviation = 0.4;
                    if (plugin.settings.getBoolean(strings[1])) {
                        maxDeviation = plugin.settings.getDouble(strings[6]);
                    }
                    // Only the distance past the allowed reach counts: with the default 3 and a
                    // distance of 4.5, reachOff is 1.5 × 0.4 = 0.6.
                    reachOff = (player.getEyeLocation().distance(entity.getLocation()) - maxReach);
                    if (reachOff < 0) reachOff = 0;
                    reachOff = reachOff * maxDeviation;
                }
                // With reachOff 0.6 and a divisor of 2 the score is 0.8, and a target different
                // from the last one drops it to about 0.53 before the speed multiplier applies.
                double dam = 1 + reachOff;
                dam = dam / ping;
                if (data.lastEntity != entity) {
                    dam = dam / 1.5;
                }
                dam = dam * data.speedMultiplier;
                if (withinReach) {
                    dam = 0.45;
                }
                data.lastEntity = entity;
                // A player's first scored hit only stores the score; later hits add to it, and the
                // total is removed once the logger returns true, so counting starts over.
                if (!plugin.core.pendingBoosts.containsKey(player.getName())) {
                    plugin.core.pendingBoosts.put(player.getName(), dam);
                } else {
                    dam = plugin.core.pendingBoosts.get(player.getName()) + dam;
                    plugin.core.pendingBoosts.put(player.getName(), dam);
                    if (plugin.logger.logViolation(player, strings[11], strings[2], strings[8], dam, plugin.settings.getDouble(strings[9], true))) {
                        plugin.core.pendingBoosts.remove(player.getName());
                    }
                }
                if (plugin.core.debugPlayers.contains(player.getName())) {
                    player.sendMessage(strings[10] + plugin.core.pendingBoosts.get(player.getName()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
