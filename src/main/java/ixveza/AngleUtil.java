package ixveza;

import org.bukkit.Location;

public class AngleUtil {

	public static double getVerticalAngle(Location one, Location two){ //two is reference
		double x = one.getY() - two.getY();
		double angle = Math.atan(Math.toRadians(x));
		return Math.abs(Math.toDegrees(angle));
	}

}
