/*
 * Mutable record of one entity's tracking state: visibility and activity flags, world, type, a
 * tick counter, and two locations, a current one and a target. The queued and sent flags start
 * false, and remote is cleared and then set from its argument. getLocation hands out copies, while
 * the setters and getLocationOf share the stored objects.
 */
package ixveza;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class TrackedEntity {
    public Entity entity;
    public boolean visible;
    public boolean active;
    public World world;
    private Location location;
    private Location targetLocation;
    public boolean persistent;
    public boolean silent;
    public EntityType entityType;
    public int ticks;
    public boolean queued;
    public boolean sent;
    public boolean remote;
    final Compat plugin;

    public TrackedEntity(
            Compat plugin,
            Entity entity,
            boolean visible,
            boolean active,
            World world,
            Location location,
            Location targetLocation,
            boolean persistent,
            boolean silent,
            boolean remote,
            EntityType entityType,
            int ticks) {
        super();
        this.plugin = plugin;
        this.queued = false;
        this.sent = false;
        this.remote = false;
        this.entity = entity;
        this.visible = visible;
        this.active = active;
        this.world = world;
        this.location = location;
        this.targetLocation = targetLocation;
        this.persistent = persistent;
        this.silent = silent;
        this.entityType = entityType;
        this.ticks = ticks;
        this.remote = remote;
    }

    /**
     * A true argument selects targetLocation and false selects location. Cloning means callers can
     * move the result without changing the record, and a null stored location throws here.
     */
    public Location getLocation(boolean target) {
        if (target)
            return this.targetLocation.clone();
        else
            return this.location.clone();
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setTargetLocation(Location location) {
        this.targetLocation = location;
    }

    /**
     * Returns the stored reference rather than a copy, so changes made through it alter the
     * record.
     */
    static Location getLocationOf(TrackedEntity ent) {
        return ent.location;
    }
}
