/*
 * Builds ArmorMaterial values from a material's stats and registers them under the material's own
 * name. register rejects a material without a name, and rejects a registry whose namespace differs
 * from the name's namespace. Building happens later, when the registry resolves the entry. create
 * maps each worn armor piece to its slot's protection value, gives the body piece the separate
 * horse-armor value, and uses one texture layer whose tint flag comes from the material.
 */
package zone.moddev.mc.lib.common.runtime;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import zone.moddev.mc.lib.common.types.MMDMaterial;

public final class MaterialArmor {
    private MaterialArmor() {
    }

    public static DeferredHolder<ArmorMaterial, ArmorMaterial> register(
            DeferredRegister<ArmorMaterial> registry,
            MMDMaterial material,
            Supplier<Ingredient> repair,
            ResourceLocation textureLayer) {
        // An unnamed material throws NoSuchElementException here.
        var id = material.name().orElseThrow();
        // For example, a registry in namespace "a" given a material named "b:tin" throws, instead
        // of registering "a:tin".
        if (!registry.getNamespace().equals(id.getNamespace())) {
            throw new IllegalArgumentException("Armor registry namespace differs from material");
        }
        // Stats are read when the registry invokes this supplier, not at this call.
        return registry.register(id.getPath(), () -> create(material, repair, textureLayer));
    }

    public static ArmorMaterial create(MMDMaterial material, Supplier<Ingredient> repair, ResourceLocation textureLayer) {
        var s = new MaterialStats(material);
        // Enchantability and toughness come from the stats, and knockback resistance is fixed at
        // 0.
        return new ArmorMaterial(Map.of(
                ArmorItem.Type.HELMET, s.armorProtection(EquipmentSlot.HEAD),
                ArmorItem.Type.CHESTPLATE, s.armorProtection(EquipmentSlot.CHEST),
                ArmorItem.Type.LEGGINGS, s.armorProtection(EquipmentSlot.LEGS),
                ArmorItem.Type.BOOTS, s.armorProtection(EquipmentSlot.FEET),
                ArmorItem.Type.BODY, s.horseArmorProtection()), s.enchantability(),
                SoundEvents.ARMOR_EQUIP_IRON, repair,
                List.of(new ArmorMaterial.Layer(textureLayer, "", material.runtime().tintedArmor())),
                s.armorToughness(), 0);
    }
}
