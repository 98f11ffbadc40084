// Stand-in for Minecraft's net.minecraft.world.item.ArmorItem: only the members MMDLib calls, written from its callers.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/**
 * Unlike the game's ArmorItem, no use override swaps the stack into its armor slot, no dispenser
 * behavior is registered, and the material gives no defense or toughness modifiers.
 */
public class ArmorItem extends Item {
    private final Holder<ArmorMaterial> material;
    private final Type type;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Item.Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public Holder<ArmorMaterial> getMaterial() {
        return material;
    }

    public Type getType() {
        return type;
    }

    @Override
    public boolean canEquip(ItemStack stack, EquipmentSlot slot, LivingEntity entity) {
        return slot == type.getSlot();
    }

    @Override
    public boolean isValidRepairItem(ItemStack damaged, ItemStack ingredient) {
        return material.value().repairIngredient().get().test(ingredient) || super.isValidRepairItem(damaged, ingredient);
    }

    public enum Type implements StringRepresentable {
        HELMET(EquipmentSlot.HEAD, 11, "helmet"),
        CHESTPLATE(EquipmentSlot.CHEST, 16, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, 15, "leggings"),
        BOOTS(EquipmentSlot.FEET, 13, "boots"),
        BODY(EquipmentSlot.BODY, 16, "body");

        public static final Codec<Type> CODEC = StringRepresentable.fromEnum(Type::values);

        private final EquipmentSlot slot;
        private final int unitDurability;
        private final String name;

        Type(EquipmentSlot slot, int unitDurability, String name) {
            this.slot = slot;
            this.unitDurability = unitDurability;
            this.name = name;
        }

        public int getDurability(int factor) {
            return unitDurability * factor;
        }

        public EquipmentSlot getSlot() {
            return slot;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
