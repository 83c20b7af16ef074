/*
 * When run, removes one location's entry from a player's keepAliveTimes map; if the entry is
 * already gone, it does nothing.
 */
package ixveza;

import org.bukkit.Location;

class LocationRemovalTask implements Runnable {

	final Registry owner;
	private final PlayerData context;
	private final Location location;

	LocationRemovalTask(Registry owner, PlayerData context,
			Location location) {
		super();
		this.owner = owner;
		this.context = context;
		this.location = location;
	}
	@Override
	public void run() 
	{
		if (this.context.keepAliveTimes.containsKey(this.location)) 
		  { 
		    this.context.keepAliveTimes.remove(this.location); 
		  }
	}

}
