/*
 * Describes one attribute modifier as data, so that CODEC can read it from JSON or other formats
 * and write it back. The record keeps the target attribute, the modifier's own id, its amount, the
 * operation and the equipment slot group.
 */
package zone.moddev.mc.lib.common.types;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public record AttributeModifierDefinition(
        ResourceLocation attribute,
        ResourceLocation id,
        double amount,
        AttributeModifier.Operation operation,
        EquipmentSlotGroup slot) {
    /**
     * The attribute is read from the key "type", not "attribute". A missing "slot" decodes as
     * EquipmentSlotGroup.ANY.
     */
    public static final Codec<AttributeModifierDefinition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("type").forGetter(AttributeModifierDefinition::attribute),
            ResourceLocation.CODEC.fieldOf("id").forGetter(AttributeModifierDefinition::id),
            com.mojang.serialization.Codec.DOUBLE.fieldOf("amount").forGetter(AttributeModifierDefinition::amount),
            AttributeModifier.Operation.CODEC.fieldOf("operation").forGetter(AttributeModifierDefinition::operation),
            EquipmentSlotGroup.CODEC.optionalFieldOf("slot", EquipmentSlotGroup.ANY).forGetter(AttributeModifierDefinition::slot)
    ).apply(instance, AttributeModifierDefinition::new));
}
