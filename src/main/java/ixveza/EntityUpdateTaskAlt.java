package ixveza;

import java.util.List;

import org.bukkit.entity.Entity;

/**
 * A Runnable that, when run, hands its stored entity and list unchanged to updateEntity on the
 * PacketSender owner's protocol manager.
 */
class EntityUpdateTaskAlt implements Runnable {

    final PacketSender owner;
    private final Entity entity;
    private final List entityList;

    EntityUpdateTaskAlt(PacketSender owner, Entity entity, List entityList) {
        this.owner = owner;
        this.entity = entity;
        this.entityList = entityList;
    }

    @Override
    public void run()
    {
        PacketSender.getProtocolManager(owner).updateEntity(entity, entityList);
    }

}
