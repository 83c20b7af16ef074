// Stand-in server (not a real Minecraft server): an attribute of a living entity.
package standin;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

// A base value that can be set, and a value worked out from the base and the entity's state (effects, held item,
// sprinting), as the game's attribute modifiers do.
public class StandInAttribute implements AttributeInstance {
	private final StandInLivingEntity owner;
	private final Attribute attribute;
	private double base;

	StandInAttribute(StandInLivingEntity owner, Attribute attribute, double base) {
		this.owner = owner;
		this.attribute = attribute;
		this.base = base;
	}

	@Override
	public Attribute getAttribute() {
		return this.attribute;
	}

	@Override
	public double getBaseValue() {
		return this.base;
	}

	@Override
	public void setBaseValue(double value) {
		this.base = value;
	}

	@Override
	public double getValue() {
		return this.owner.attributeValue(this.attribute, this.base);
	}

	@Override
	public String toString() {
		return "StandInAttribute{" + this.attribute + "=" + getValue() + "}";
	}
}
