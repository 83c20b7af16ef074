// Stand-in for the Bukkit API (not the real library): only the members this plug-in calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;

/**
 * Keeps Object's identity equals and hashCode, while Bukkit compares type, amount and meta, so two
 * like stacks are unequal in this stub.
 */
public class ItemStack implements Cloneable {
	private Material type;
	private int amount;
	/**
	 * Enchantments are kept apart from the meta in this stub; in Bukkit they are part of the meta,
	 * so setItemMeta(null) there also clears them.
	 */
	private Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();
	private ItemMeta meta;

	public ItemStack(Material type) {
		this(type, 1);
	}

	public ItemStack(Material type, int amount) {
		this.type = type;
		this.amount = amount;
	}

	public Material getType() {
		return this.type;
	}

	public void setType(Material type) {
		this.type = type;
	}

	public int getAmount() {
		return this.amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	// A copy of the enchantments and their levels.
	public Map<Enchantment, Integer> getEnchantments() {
		return Collections.unmodifiableMap(new LinkedHashMap<>(this.enchantments));
	}

	// Adds the enchantment at any level, replacing one already there.
	public void addUnsafeEnchantment(Enchantment ench, int level) {
		this.enchantments.put(ench, level);
	}

	public int getEnchantmentLevel(Enchantment ench) {
		Integer level = this.enchantments.get(ench);
		return level == null ? 0 : level;
	}

	// A copy of the item's meta (a PotionMeta for potions); null for air.
	public ItemMeta getItemMeta() {
		if (this.meta != null) {
			return this.meta.clone();
		}
		if (this.type == null || this.type.isAir()) {
			return null;
		}
		if (this.type == Material.POTION || this.type == Material.SPLASH_POTION) {
			return new Potion();
		}
		return new Meta();
	}

	// Stores a copy of the meta; false if it does not suit the item's type.
	public boolean setItemMeta(ItemMeta itemMeta) {
		if (itemMeta == null) {
			this.meta = null;
			return true;
		}
		if (itemMeta instanceof PotionMeta && this.type != Material.POTION && this.type != Material.SPLASH_POTION) {
			return false;
		}
		this.meta = itemMeta.clone();
		return true;
	}

	@Override
	public ItemStack clone() {
		try {
			ItemStack copy = (ItemStack) super.clone();
			copy.enchantments = new LinkedHashMap<>(this.enchantments);
			copy.meta = this.meta == null ? null : this.meta.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new Error(e);
		}
	}

	@Override
	public String toString() {
		return "ItemStack{" + this.type + " x " + this.amount + (this.enchantments.isEmpty() ? "" : ", " + this.enchantments) + "}";
	}

	private static class Meta implements ItemMeta {
		@Override
		public Meta clone() {
			try {
				return (Meta) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new Error(e);
			}
		}
	}

	private static final class Potion extends Meta implements PotionMeta {
		private List<PotionEffect> effects = new ArrayList<>();

		@Override
		public List<PotionEffect> getCustomEffects() {
			return Collections.unmodifiableList(new ArrayList<>(this.effects));
		}

		@Override
		public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
			for (int i = 0; i < this.effects.size(); i++) {
				if (this.effects.get(i).getType().equals(effect.getType())) {
					if (!overwrite) {
						return false;
					}
					this.effects.set(i, effect);
					return true;
				}
			}
			this.effects.add(effect);
			return true;
		}

		@Override
		public Potion clone() {
			Potion copy = (Potion) super.clone();
			copy.effects = new ArrayList<>(this.effects);
			return copy;
		}
	}
}
