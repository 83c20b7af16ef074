/*
 * Packet listener that reads the block position carried by incoming packets of the registered
 * types and stores it on the sender's PlayerData as effectVector. It tries the moving-block
 * accessor first and falls back to the block-position modifier; when both fail, the owner's
 * positionReadFailed flag is set, and while that flag stays set packets are ignored.
 */
package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

class BlockHitListener extends PacketAdapter {
    final MovementMonitor owner;

    BlockHitListener(final MovementMonitor owner, final Plugin plugin, final ListenerPriority listenerPriority, final PacketType[] packetTypes) {
        super(plugin, listenerPriority, packetTypes);
        this.owner = owner;
    }

    @Override
    public void onPacketReceiving(final PacketEvent event) {
        final PluginMain[] instances = MovementMonitor.getPluginInstances();
        final Player player = event.getPlayer();
        final PlayerData data = PlayerData.getData(player);
        Vector position = null;
        final PacketContainer packet = event.getPacket();
        
        // Either a missing method or a null result from the first accessor moves on to the second
        // one.
        try {
            position = packet.getMovingBlockPositions().read(0).getPosVector();
        }
        catch (NoSuchMethodError | NullPointerException e) {
            try {
                position = packet.getBlockPositionModifier().read(0).toVector();
            }
            catch (Exception | Error mc) {
                // The flag ends up true in every case: it is set unless it already is.
                if (instances == null || !this.owner.positionReadFailed) {
                    this.owner.positionReadFailed = true;
                }
            }
        }

        // A set flag stops the update even when the current read succeeded.
        if (position == null || this.owner.positionReadFailed) {
            return;
        }

        data.effectVector = position;
    }
}
