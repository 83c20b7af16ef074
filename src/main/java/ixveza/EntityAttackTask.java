/*
 * Decides, for one attack packet, whether a player's hit could have reached its target given where
 * the target has recently been. It reads the target entity and the use-action from the packet and
 * ignores anything but an attack. It then collects the target's recorded boxes from the newest
 * entries of PlayerData.nearbyEntityHistory, reaching further back for a higher ping. Those boxes
 * are merged with the target's current box and passed to CombatCheck.traceHit along with the
 * stored location and direction. A result of 0 decays the player's violations, and any other
 * result adds one.
 */
package ixveza;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.WrappedEnumEntityUseAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

class EntityAttackTask implements Runnable {
    final CombatCheck owner;
    private final PacketContainer packet;
    private final PacketEvent event;
    private final PlayerData data;
    private final Player player;
    private final Location location;
    private final Vector direction;
    /**
     * Message parts and the setting name read by run, filled once by the static block below.
     */
    private static final String[] strings;

    EntityAttackTask(CombatCheck owner, PacketContainer packet, PacketEvent event, PlayerData data, Player player, Location location, Vector direction) {
        this.owner = owner;
        this.packet = packet;
        this.event = event;
        this.data = data;
        this.player = player;
        this.location = location;
        this.direction = direction;
    }

    @Override
    public void run() {
        int[] guard = CombatCheck.getGuard();

        Entity entity;
        int entityId;
        EnumWrappers.EntityUseAction action;
        WrappedEnumEntityUseAction wrappedAction;
        try {
            // A failure while reading the entity field ends the run with no verdict, as does a
            // missing entity, so neither case decays or adds a violation.
            entity = this.packet.getEntityModifier(this.event).read(0);
            if (guard != null && entity == null) {
                return;
            }

            entityId = entity.getEntityId();
            action = null;
            wrappedAction = null;
        } catch (RuntimeException e) {
            return;
        }

        try {
            // Two packet layouts are tried for the action; a failed read is swallowed so that the
            // other read can still supply it.
            action = this.packet.getEntityUseActions().read(0);
        } catch (Exception e) {
        }

        try {
            wrappedAction = this.packet.getEnumEntityUseActions().read(0);
        } catch (Exception | Error e) {
        }

        // The wrapped action is used only when the plain read gave nothing; if both are empty, the
        // run ends without a verdict.
        if (guard != null && action == null) {
            if (wrappedAction == null) {
                return;
            }

            action = wrappedAction.getAction();
        }

        int breakCount;
        if (guard == null) {
            breakCount = action.equals(EnumWrappers.EntityUseAction.ATTACK) ? 1 : 0;
        } else {
            // Interactions other than ATTACK are not judged.
            if (!action.equals(EnumWrappers.EntityUseAction.ATTACK)) {
                return;
            }

            // The player's ping in milliseconds feeds the lookback computed below.
            breakCount = this.data.pingMillis;
        }

        // Ping is rounded and divided by 100, giving one history entry per 100 ms; a rounded value
        // of 300 gives a lookback of 3, and with the default extraTicks of 2 the loop scans ticks
        // 0 to 4.
        int lookback = (int) (this.owner.roundToHundred(breakCount) / 100.0D);
        boolean legitimate = false;
        boolean notMissed = true;
        List boxes = new ArrayList<>();
        // Number of extra history entries scanned beyond the ping-based lookback; it is 2 when the
        // setting is absent.
        int extraTicks = this.owner.settings.getInt(strings[1], 2);
        int tick = 0;
        boolean checkBound = guard != null;

        while (true) {
            Object entry;
            if (!checkBound) {
                // Ticks beyond the recorded history are skipped rather than read, so a short
                // history just contributes fewer boxes.
                if (guard != null && (tick < 0 || tick > this.data.nearbyEntityHistory.size() - 1)) {
                    ++tick;
                    checkBound = true;
                    continue;
                }

                // Entries are read from the end of the list backwards, so tick 0 is the newest
                // entry.
                entry = this.data.nearbyEntityHistory.get(this.data.nearbyEntityHistory.size() - 1 - tick);
            } else {
                // Scanning stops once tick reaches lookback + extraTicks, and only then is the
                // verdict computed.
                if (tick < lookback + extraTicks) {
                    checkBound = false;
                    continue;
                }

                entry = CombatCheck.boundingBoxOf(entity);
                if (guard != null) {
                    // merge the target's current box with its recorded past boxes
                    BoundingBox combined = (BoundingBox) entry;
                    // The current box and every collected box are each passed 0.1 through expand
                    // before merging, which gives some leeway around the target.
                    double margin = 0.1D;
                    combined.expand(margin);
                    Iterator iterator = boxes.iterator();
                    while (iterator.hasNext()) {
                        BoundingBox box = (BoundingBox) iterator.next();
                        box.expand(margin);
                        // union is applied to a copy of the running box, so each step builds a new
                        // combined box from the previous one.
                        combined = combined.copy().union(box);
                    }

                    // A result of 0 marks the hit as legitimate, 1 clears notMissed, and any other
                    // value leaves both flags as they were.
                    int result = this.owner.traceHit(0.0D, this.player, combined, this.location, this.direction);
                    if (result == 0) {
                        legitimate = true;
                    }

                    if (result == 1) {
                        notMissed = false;
                    }

                    // Players listed by name in debugPlayers get both flags sent back as a chat
                    // message.
                    if (PluginMain.instance.debugPlayers.contains(this.data.player.getName())) {
                        this.player.sendMessage((new StringBuilder(Objects.toString(strings[2], ""))).append(legitimate).append(strings[0]).append(notMissed).toString());
                    }

                    if (legitimate) {
                        this.owner.decayViolations(this.data);
                        return;
                    }

                    // Any result other than 0 adds a violation; notMissed tells CombatCheck
                    // whether traceHit returned 1.
                    this.owner.addViolation(this.data, notMissed);
                    return;
                }
            }

            EntitySnapshot[] snapshots = (EntitySnapshot[]) entry;
            int index = 0;
            boolean checkIndex = guard != null;
            while (true) {
                if (checkIndex) {
                    if (index >= snapshots.length) {
                        break;
                    }

                    checkIndex = false;
                } else {
                    EntitySnapshot snapshot = snapshots[index];
                    int snapshotId = snapshot.getEntityId();
                    // Only snapshots of the attacked entity contribute boxes; other entities in
                    // the same history entry are ignored.
                    if (guard != null && snapshotId == entityId) {
                        boxes.add(snapshot.getState());
                    }

                    ++index;
                    checkIndex = true;
                }
            }

            ++tick;
            checkBound = true;
        }
    }

    // Decodes the string table.
    static {
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // The packed string holds segments: the first is 8 characters long, and each later segment
        // is preceded by one character whose code gives its length.
        int segmentLength = '\b';
        int position = -1;

        while (packedLength > 0) {
            ++position;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            int seed = 16;
            boolean checkDone = chars.length > 1;

            while (true) {
                if (!checkDone) {
                    int key;
                    switch (index % 7) {
                    case 0:
                        key = 58;
                        break;
                    case 1:
                        key = 35;
                        break;
                    case 2:
                        key = 94;
                        break;
                    case 3:
                        key = 28;
                        break;
                    case 4:
                        key = 22;
                        break;
                    case 5:
                        key = 21;
                        break;
                    default:
                        key = 89;
                    }

                    // The key cycles through seven values by index modulo 7, and each is combined
                    // with the seed before the XOR.
                    chars[index] = (char) (chars[index] ^ (seed ^ key));
                    ++index;
                    checkDone = true;
                    continue;
                }

                if (chars.length <= index) {
                    break;
                }

                checkDone = false;
            }

            // Segments are stored in the order they appear, filling the three-slot array from
            // index 0.
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }

            break;
        }

        strings = decoded;
    }
}
