package ixveza;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.comphenix.protocol.wrappers.MovingObjectPositionBlock;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

class BlockHitListener extends PacketAdapter {
    final MovementMonitor owner;

    BlockHitListener(final MovementMonitor o, final Plugin plugin, final ListenerPriority listenerPriority, final PacketType[] classes) {
        super(plugin, listenerPriority, classes);
        this.owner = o;
    }

    @Override
    public void onPacketReceiving(final PacketEvent event) {
        final PluginMain[] instances = MovementMonitor.getPluginInstances();
        final Player plr = event.getPlayer();
        final PlayerData data = PlayerData.getData(plr);
        Vector v = null;
        final PacketContainer pkt = event.getPacket();
        
        try {
            v = ((MovingObjectPositionBlock) pkt.getMovingBlockPositions().read(0)).getPosVector();
        }
        catch (NoSuchMethodError | NullPointerException e) {
            try {
                v = ((BlockPosition) pkt.getBlockPositionModifier().read(0)).toVector();
            }
            catch (Exception | Error mc) {
                if (instances == null || !this.owner.positionReadFailed) {
                    this.owner.positionReadFailed = true;
                }
            }
        }

        if (v == null || this.owner.positionReadFailed) {
            return;
        }

        data.effectVector = v;
    }
}
