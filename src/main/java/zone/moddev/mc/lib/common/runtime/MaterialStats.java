package zone.moddev.mc.lib.common.runtime;

import net.minecraft.world.entity.EquipmentSlot;

import zone.moddev.mc.lib.common.types.MMDMaterial;
import zone.moddev.mc.lib.common.types.MaterialProperties;

/**
 * Tool, armor and weapon numbers of a material. Hardness gives speed and protection, strength
 * durability, magic enchantability and damage the attack bonus; each number can be overridden by
 * the {@code special} entry of the same name (scripts write tool_durability, tool_efficiency,
 * base_attack_damage and enchantability). The scale puts a material of hardness and strength 8
 * near vanilla iron.
 */
public final class MaterialStats {
    private final MaterialProperties properties;

    public MaterialStats(MMDMaterial material) {
        this.properties = material.properties();
    }

    /** The special entry {@code key} as a whole number of at least {@code min}, else the fallback. */
    public int integer(String key, int fallback, int min) {
        var value = properties.special().get(key);
        if (value == null) return Math.max(min, fallback);
        if (value != Math.rint(value) || value < min || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Material property " + key + " must be a whole number of at least "
                    + min + ": " + value);
        }
        return value.intValue();
    }

    private double decimal(String key, double fallback) {
        return properties.special().getOrDefault(key, fallback);
    }

    public int toolDurability() {
        return integer("tool_durability", (int) Math.round(32 * properties.strength()), 1);
    }

    public float toolEfficiency() {
        return (float) decimal("tool_efficiency", Math.max(1, 0.75 * properties.hardness()));
    }

    /** The special entry {@code key} as a durability, else the tool durability scaled by {@code factor}. */
    public int scaledDurability(String key, double factor) {
        return integer(key, (int) (factor * toolDurability()), 1);
    }

    /** The special entry {@code key} as a mining speed, else the tool speed scaled by {@code factor}. */
    public float scaledEfficiency(String key, double factor, double minimum) {
        return (float) Math.max(minimum, decimal(key, factor * toolEfficiency()));
    }

    public float baseAttackDamage() {
        return (float) decimal("base_attack_damage", properties.damage());
    }

    public float axeAttackSpeed() {
        return (float) decimal("axe_attack_speed", -3.1);
    }

    public int enchantability() {
        return integer("enchantability", (int) Math.round(2.5 * properties.magic()), 0);
    }

    public int armorDurabilityFactor() {
        return integer("armor_durability_factor", (int) Math.round(2 * properties.strength()), 1);
    }

    /** Iron's 2/6/5/2 scaled by hardness; {@code armor_head}, {@code armor_chest}... override one slot. */
    public int armorProtection(EquipmentSlot slot) {
        int base = switch (slot) {
            case HEAD, FEET -> 2;
            case CHEST -> 6;
            case LEGS -> 5;
            default -> 0;
        };
        return integer("armor_" + slot.name().toLowerCase(java.util.Locale.ROOT),
                (int) Math.round(base * properties.hardness() / 8), 0);
    }

    public int horseArmorProtection() {
        return integer("horse_armor_protection", (int) Math.round(5 * properties.hardness() / 8), 0);
    }

    public float armorToughness() {
        return (float) Math.max(0, decimal("armor_toughness", (properties.hardness() - 8) / 2));
    }
}
