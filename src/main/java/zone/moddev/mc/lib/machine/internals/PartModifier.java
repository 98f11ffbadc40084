/*
 * Decodes one stat modifier of a part: a stat name, an attribute operation and an amount
 * expression, all required, with any other key rejected.
 */
package zone.moddev.mc.lib.machine.internals;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import zone.moddev.mc.lib.machine.expr.Expr;

public record PartModifier(String stat, AttributeModifier.Operation op, Expr amount) {
    public static final Codec<PartModifier> CODEC = StrictKeys.of(RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("stat").forGetter(PartModifier::stat),
            AttributeModifier.Operation.CODEC.fieldOf("op").forGetter(PartModifier::op),
            Expr.CODEC.fieldOf("amount").forGetter(PartModifier::amount))
            .apply(instance, PartModifier::new)), "stat", "op", "amount");
}
