// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity extends Metadatable, CommandSender, Nameable {
	// A copy of the entity's position (feet) and facing.
	Location getLocation();

	Vector getVelocity();

	BoundingBox getBoundingBox();

	boolean isOnGround();

	World getWorld();

	boolean teleport(Location location);

	// The other entities whose position lies within x, y and z of this one's on each axis.
	List<Entity> getNearbyEntities(double x, double y, double z);

	int getEntityId();

	int getFireTicks();

	void remove();

	boolean isDead();

	boolean isInsideVehicle();

	boolean isValid();

	float getFallDistance();

	void setFallDistance(float distance);

	UUID getUniqueId();

	EntityType getType();
}
