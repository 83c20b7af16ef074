/*
 * Models an axis-aligned box as two corner locations and tests whether a point lies inside it. One
 * constructor builds the box from an entity's current location according to the entity's type. It
 * extends a half-width outward on X and Z and a height upward from the feet. The other constructor
 * takes both corners directly. contains checks every axis inclusively against both corners.
 */
package ixveza;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class EntityBox {

    public final Location max;
    public final Location min;

    public EntityBox(Entity e) {

        // The type checks run in order and the first match decides the box; any type not listed
        // gets the default box, 0.3 out on each side and 1.95 tall. For example, a zombie at (10,
        // 64, 10) gets min (9.7, 64, 9.7) and max (10.3, 65.95, 10.3).
        if (e.getType().equals(EntityType.WOLF)) {
            this.min = e.getLocation().subtract(0.3, 0, 0.3);
            this.max = e.getLocation().add(0.3, 0.8, 0.3);
        } else if (e.getType().equals(EntityType.CHICKEN)) {

            this.min = e.getLocation().subtract(0.2, 0, 0.2);
            this.max = e.getLocation().add(0.2, 0.7, 0.2);
        }  else if (e.getType().equals(EntityType.ENDERMAN)) {

            this.min = e.getLocation().subtract(0.3, 0, 0.3);
            this.max = e.getLocation().add(0.3, 2.9, 0.3);
        }  else if (e.getType().equals(EntityType.BAT)) {

            this.min = e.getLocation().subtract(0.25, 0, 0.25);
            this.max = e.getLocation().add(0.25, 0.9, 0.25);
        }  else if (e.getType().equals(EntityType.WOLF))
        {
            this.min = e.getLocation().subtract(0.3, 0, 0.3);
            this.max = e.getLocation().add(0.3, 0.425, 0.3);
        }  else if (e.getType().equals(EntityType.WITHER)) {

            this.min = e.getLocation().subtract(0.45, 0, 0.45);
            this.max = e.getLocation().add(0.45, 3.9, 0.45);
        } else if (e.getType().equals(EntityType.GHAST)) {

            this.min = e.getLocation().subtract(2, 0, 2);
            this.max = e.getLocation().add(2, 4, 2);
        } else if (e.getType().equals(EntityType.SLIME) || e.getType().equals(EntityType.MAGMA_CUBE)) {

            this.min = e.getLocation().subtract(0.3, 0, 0.3);
            this.max = e.getLocation().add(0.3, 0.425, 0.3);
        }  else if (e.getType().equals(EntityType.SPIDER)) {

            this.min = e.getLocation().subtract(0.7, 0, 0.7);
            this.max = e.getLocation().add(0.7, 0.9, 0.7);
        }  else if (e.getType().equals(EntityType.CAVE_SPIDER)) {

            this.min = e.getLocation().subtract(0.35, 0, 0.35);
            this.max = e.getLocation().add(0.35, 0.25, 0.35);
        }  else if (e.getType().equals(EntityType.HORSE)) {

            this.min = e.getLocation().subtract(0.7, 0, 0.7);
            this.max = e.getLocation().add(0.7, 1.6, 0.7);
        } else {

            this.min = e.getLocation().subtract(0.3, 0, 0.3);
            this.max = e.getLocation().add(0.3, 1.95, 0.3);
        }
    }

    /**
     * The arguments come in max-then-min order. contains expects each max coordinate to be at
     * least the matching min coordinate; otherwise no point can be inside.
     */
    public EntityBox(Location max, Location min) {

        this.max = max;

        this.min = min;
    }

    public boolean contains(Location loc) {

        // Both bounds are inclusive, so a point lying exactly on a face or corner counts as
        // inside.
        return loc.getX() <= this.max.getX() && loc.getY() <= this.max.getY() && loc.getZ() <= this.max.getZ() && loc.getX() >= this.min.getX() && loc.getY() >= this.min.getY() && loc.getZ() >= this.min.getZ();
    }

    public Location getMax() { return this.max; }

    public Location getMin() { return this.min; }
}
