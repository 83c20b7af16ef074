/*
 * A Runnable that, when run, hands its stored entity and list unchanged to updateEntity on the
 * TrackingState owner's protocol manager.
 */
package ixveza;

import java.util.List;

import org.bukkit.entity.Entity;

class EntityUpdateTask implements Runnable {

    final TrackingState owner;
    private final Entity entity;
    private final List entityList;

    EntityUpdateTask(TrackingState owner, Entity entity, List entityList) {
        this.owner = owner;
        this.entity = entity;
        this.entityList = entityList;
    }

    @Override
    public void run()
    {
        TrackingState.getProtocolManager(owner).updateEntity(entity, entityList);
    }

}
