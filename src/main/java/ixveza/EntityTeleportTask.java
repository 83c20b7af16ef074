/*
 * Sends one player a ProtocolLib entity-teleport packet for one entity. The owner's canSee decides
 * whether the packet carries the real location or a randomized one. While the entity stays hidden,
 * it asks the owner to schedule another teleport for the same pair. When Module's string table is
 * present, no coordinates are written and the player is scheduled against itself.
 */
package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import java.lang.reflect.InvocationTargetException;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

class EntityTeleportTask implements Runnable {

    final PacketSender owner;
    private final Entity entity;
    private final Player player;


    EntityTeleportTask(PacketSender owner, Entity entity, Player player) {
        this.owner = owner;
        this.entity = entity;
        this.player = player;
    }

    @Override
    public void run() {
        final String[] strings = Module.getStrings();
        PacketContainer pack = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
        // Integer field 0 is the id of the entity the client moves.
        pack.getIntegers().write(0, entity.getEntityId());
        // In the hidden branch, r from Math.random gives 5 + 10r in [5, 15), which is subtracted
        // from x and z, and y = -(80 - 20r) in (-80, -60]. For example, r = 0.5 yields x - 10, y =
        // -70, z - 10.
        if (strings == null) {
            if (owner.canSee(player, entity.getEntityId())) {
                pack.getDoubles().write(0, entity.getLocation().getX())
                        .write(1, entity.getLocation().getY())
                        .write(2, entity.getLocation().getZ());
            } else {
                // a hidden entity is reported at a random spot far below the world
                pack.getDoubles().write(0, entity.getLocation().getX() - (5D + (Math.random() * 10D)))
                        .write(1, 0D - (80D - (Math.random() * 20D)))
                        .write(2, entity.getLocation().getZ() - (5D + (Math.random() * 10D)));
            }
        }
        try
        {
            // InvocationTargetException is checked and run cannot declare it, so it is rethrown
            // inside a RuntimeException carrying errorMessage.
            PacketSender.getProtocolManager(owner).sendServerPacket(player, pack);
        }
        catch (InvocationTargetException e)
        {
            throw new RuntimeException(errorMessage, e);
        }
        if (strings != null) {
            owner.scheduleTeleport(player, player, 2);
        } else if (!owner.canSee(player, entity.getEntityId())) {
            owner.scheduleTeleport(entity, player, 2);
        }

    }

    /**
     * Built once at class load by XOR-ing each character with 85 combined with a key picked by
     * index mod 7, then interned.
     */
    private static final String errorMessage;

    static {
        char[] c = "".toCharArray();

        int l = c.length;

        for (int i = 0; i < l; i++) {
            int x;
            switch (i % 7) {
                case 0:
                    x = 51;
                    break;
                case 1:
                    x = 60;
                    break;
                case 2:
                    x = 29;
                    break;
                case 3:
                    x = 33;
                    break;
                case 4:
                    x = 11;
                    break;
                case 5:
                    x = 57;
                    break;
                default:
                    x = 118;
                    break;
            }
            c[i] = (char) (c[i] ^ (85 ^ x));
        }
        errorMessage = new String(c).intern();
    }
}
