/*
 * Holds one projectile's position history, velocity and status flags for the Elytra2Module that
 * owns it. The constructor fills position and velocity only when the runtime flag is non-zero;
 * otherwise startLocation stays null and the other fields keep their defaults.
 */
package ixveza;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.util.Vector;

public class ProjectileState {
	PlayerData data;
	int tick = 0, count = 0;
	@SuppressWarnings("unused")
	double horizontalScale = 1, maxSpeed = 5.0;
	double velocityX = 0.0, velocityY = 0.0, velocityZ = 0.0;
	Vector velocity;
	@SuppressWarnings("unused")
	Location origin;
	Location location;
	final Location startLocation;
	Location lastLocation;
	Location prevLocation;
	LivingEntity entity = null;
	boolean hit = false, sneaking = false, grounded = false, active = false;
	boolean finished = false;
	final Elytra2Module owner;
	public ProjectileState(Elytra2Module owner, LivingEntity entity, Location location, Vector vector, Vector aim, boolean type, PlayerData data){
		this.owner = owner;
		int flag = RuntimeFlags.getFlag();
		// the runtime flag guards the whole initialisation
		if(flag != 0){
			if(entity != null)
				this.entity = entity;
			this.data = data;
			this.origin = location;
			this.startLocation = location.clone();
			this.prevLocation = startLocation.clone();
			this.lastLocation = startLocation.clone();
			this.location = location;
			this.velocity = vector;
			// When type is true the horizontal aim components are multiplied by 2.5, so an aim x
			// of 0.4 becomes 1.0; the vertical component is never scaled.
			this.velocityX = aim.getX() * (type ? 2.5 : 1.0);
			this.velocityY = aim.getY();
			this.velocityZ = aim.getZ() * (type ? 2.5 : 1.0);
		} else {
			this.startLocation = null;
		}
		// bump the runtime flag when the plugin instance is missing
		if(PluginMain.getInstance() == null)
			RuntimeFlags.setFlag(flag + 1);
	}
	
	public void setLocation(Location location){
		this.location = location;
		// Here all three fields share the same object, unlike the constructor's separate clones.
		this.prevLocation = location;
		this.lastLocation = location;
	}
}
