/*
 * Computes the unsigned vertical angle in degrees between two locations, using horizontal distance
 * as the base.
 */
package ixveza;

import org.bukkit.Location;

public class AngleUtil {

	public static double getVerticalAngle(Location one, Location two){ //two is reference
		double x = one.getY() - two.getY();
		double angle = Math.atan2(x, Math.hypot(one.getX() - two.getX(), one.getZ() - two.getZ()));
		return Math.abs(Math.toDegrees(angle));
	}

}
