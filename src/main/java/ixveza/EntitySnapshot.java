/*
 * Captures one entity at one moment for a PlayerData: its entity id, position vector, bounding box
 * and whether it is a living entity. PlayerData.scanNearbyEntities builds one per nearby entity on
 * each scan and stores them together as an array.
 */
package ixveza;

import org.bukkit.util.Vector;

public class EntitySnapshot {
    final PlayerData owner;

    int entityId;
    Vector position;
    BoundingBox state;
    boolean living;

    public EntitySnapshot(PlayerData owner, int id, Vector pos, BoundingBox state, boolean living) {
        this.owner = owner;
        this.entityId = id;
        this.position = pos;
        this.state = state;
        this.living = living;
    }

    public int getEntityId() { return entityId; }
    public Vector getPosition() { return position; }
    public BoundingBox getState() { return state; }
    public boolean isLiving() { return living; }
}
