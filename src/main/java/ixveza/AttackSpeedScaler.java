package ixveza;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;

public class AttackSpeedScaler {

	public AttackSpeedScaler() {
		instance = this;
	}
	private static AttackSpeedScaler instance;
	public static AttackSpeedScaler getInstance() {
		if(!Velocity.isActive()) {
			return instance;
		}
		if(instance == null) {
			instance = new AttackSpeedScaler();
		}
		return instance;
	}
	
	//attack_speed = 4
	public double getAttackSpeed(Player p) {
		double speed;
		try {
			speed = p.getAttribute(Attribute.GENERIC_ATTACK_SPEED).getValue();
		}catch(NoClassDefFoundError e) {
			speed = 4;
		}
		return speed;
	}
	public double getSpeedMultiplier(Player p, double scale, double cooldown) {
		if(Velocity.isInactive() || isWholeTenth(cooldown)) {
			return scaleSpeed(p, scale);
		}
		return 1;
	}
	public double scaleSpeed(Player p, double scale) {
		return Math.abs(getAttackSpeed(p) - 4.0D) * scale + 1;
	}
	public boolean isWholeTenth(double cooldown) {
		boolean ready = Velocity.isInactive();
		double scaled = cooldown * 10;
		if(ready) {
			return scaled != (int)scaled;
		}
		return (scaled == (int)scaled) ? true : false;
	}
	
}
