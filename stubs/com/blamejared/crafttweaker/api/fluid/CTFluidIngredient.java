// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.fluid.CTFluidIngredient: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.fluid;

import com.blamejared.crafttweaker.api.tag.type.KnownTag;
import com.blamejared.crafttweaker.api.util.Many;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;

/** A script fluid ingredient: one fluid stack, a fluid tag with an amount, or a compound of these. */
public abstract class CTFluidIngredient {
    private CTFluidIngredient() {
    }

    public abstract <T> T mapTo(
            Function<IFluidStack, T> stackMapper,
            BiFunction<TagKey<Fluid>, Integer, T> tagMapper,
            Function<Stream<T>, T> compoundMapper);

    public abstract String getCommandString();

    /** This and the other ingredient as one compound, nested compounds flattened. */
    public CTFluidIngredient asCompound(CTFluidIngredient other) {
        List<CTFluidIngredient> parts = new ArrayList<>();
        for (CTFluidIngredient part : List.of(this, other)) {
            if (part instanceof CompoundFluidIngredient compound) {
                parts.addAll(compound.elements);
            } else {
                parts.add(part);
            }
        }
        return new CompoundFluidIngredient(parts);
    }

    @Override
    public String toString() {
        return getCommandString();
    }

    public static final class FluidStackIngredient extends CTFluidIngredient {
        private final IFluidStack stack;

        public FluidStackIngredient(IFluidStack stack) {
            this.stack = stack;
        }

        @Override
        public <T> T mapTo(Function<IFluidStack, T> stackMapper, BiFunction<TagKey<Fluid>, Integer, T> tagMapper,
                Function<Stream<T>, T> compoundMapper) {
            return stackMapper.apply(stack);
        }

        @Override
        public String getCommandString() {
            return stack.getCommandString();
        }
    }

    public static final class FluidTagWithAmountIngredient extends CTFluidIngredient {
        private final Many<KnownTag<Fluid>> tag;

        public FluidTagWithAmountIngredient(Many<KnownTag<Fluid>> tag) {
            this.tag = tag;
        }

        @Override
        public <T> T mapTo(Function<IFluidStack, T> stackMapper, BiFunction<TagKey<Fluid>, Integer, T> tagMapper,
                Function<Stream<T>, T> compoundMapper) {
            return tagMapper.apply(tag.getData().getTagKey(), tag.getAmount());
        }

        @Override
        public String getCommandString() {
            return tag.getData().getCommandString() + " * " + tag.getAmount();
        }
    }

    public static final class CompoundFluidIngredient extends CTFluidIngredient {
        private final List<CTFluidIngredient> elements;

        public CompoundFluidIngredient(List<CTFluidIngredient> elements) {
            this.elements = List.copyOf(elements);
        }

        @Override
        public <T> T mapTo(Function<IFluidStack, T> stackMapper, BiFunction<TagKey<Fluid>, Integer, T> tagMapper,
                Function<Stream<T>, T> compoundMapper) {
            return compoundMapper.apply(elements.stream().map(e -> e.mapTo(stackMapper, tagMapper, compoundMapper)));
        }

        @Override
        public String getCommandString() {
            return elements.stream().map(CTFluidIngredient::getCommandString).collect(Collectors.joining(" | "));
        }
    }
}
