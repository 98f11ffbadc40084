// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidStack: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.fluids;

import java.util.Objects;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** An amount (in millibuckets) of one fluid with a component patch. */
public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack();

    public static final Codec<FluidStack> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BuiltInRegistries.FLUID.holderByNameCodec().fieldOf("id").forGetter(FluidStack::getFluidHolder),
            Codec.intRange(1, Integer.MAX_VALUE).fieldOf("amount").forGetter(FluidStack::getAmount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(FluidStack::getComponentsPatch)
    ).apply(instance, FluidStack::new));

    private static final StreamCodec<RegistryFriendlyByteBuf, Holder<Fluid>> FLUID_STREAM_CODEC = ByteBufCodecs.holderRegistry(Registries.FLUID);

    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (RegistryFriendlyByteBuf buffer, FluidStack stack) -> {
                buffer.writeVarInt(stack.isEmpty() ? 0 : stack.getAmount());
                if (stack.isEmpty()) return;
                FLUID_STREAM_CODEC.encode(buffer, stack.getFluidHolder());
                DataComponentPatch.STREAM_CODEC.encode(buffer, stack.getComponentsPatch());
            },
            (RegistryFriendlyByteBuf buffer) -> {
                int amount = buffer.readVarInt();
                if (amount <= 0) return EMPTY;
                Holder<Fluid> fluid = FLUID_STREAM_CODEC.decode(buffer);
                return new FluidStack(fluid, amount, DataComponentPatch.STREAM_CODEC.decode(buffer));
            });

    private final Fluid fluid;
    /**
     * The components are one fixed patch here, shared by copies, whereas NeoForge keeps a
     * changeable component map built from the patch.
     */
    private final DataComponentPatch components;
    private int amount;

    private FluidStack() {
        this.fluid = null;
        this.components = DataComponentPatch.EMPTY;
    }

    public FluidStack(Fluid fluid, int amount) {
        this(fluid, amount, DataComponentPatch.EMPTY);
    }

    public FluidStack(Holder<Fluid> fluid, int amount, DataComponentPatch components) {
        this(fluid.value(), amount, components);
    }

    private FluidStack(Fluid fluid, int amount, DataComponentPatch components) {
        this.fluid = Objects.requireNonNull(fluid);
        this.amount = amount;
        this.components = Objects.requireNonNull(components);
    }

    public static FluidStack parseOptional(HolderLookup.Provider provider, CompoundTag tag) {
        if (tag.isEmpty()) return EMPTY;
        return CODEC.parse(provider.createSerializationContext(NbtOps.INSTANCE), tag).result().orElse(EMPTY);
    }

    public Tag save(HolderLookup.Provider provider) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty FluidStack");
        return CODEC.encodeStart(provider.createSerializationContext(NbtOps.INSTANCE), this).getOrThrow();
    }

    public boolean isEmpty() {
        return this == EMPTY || fluid == Fluids.EMPTY || amount <= 0;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return getFluidHolder().is(tag);
    }

    public Holder<Fluid> getFluidHolder() {
        return getFluid().builtInRegistryHolder();
    }

    public DataComponentPatch getComponentsPatch() {
        return isEmpty() ? DataComponentPatch.EMPTY : components;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(int amount) {
        if (this == EMPTY) throw new IllegalStateException("Cannot modify the empty FluidStack");
        this.amount = amount;
    }

    public void grow(int amount) {
        setAmount(this.amount + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public FluidStack copy() {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount, components);
    }

    public FluidStack copyWithAmount(int amount) {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount, components);
    }

    /**
     * Builds the translation key from the fluid's registry id here, whereas NeoForge asks the
     * stack's FluidType for its description.
     */
    public Component getHoverName() {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(getFluid());
        return Component.translatable("fluid." + id.getNamespace() + "." + id.getPath().replace('/', '.'));
    }

    public static boolean isSameFluid(FluidStack first, FluidStack second) {
        return first.getFluid() == second.getFluid();
    }

    public static boolean isSameFluidSameComponents(FluidStack first, FluidStack second) {
        return isSameFluid(first, second) && first.getComponentsPatch().equals(second.getComponentsPatch());
    }

    /** Same fluid, components and amount. */
    public static boolean matches(FluidStack first, FluidStack second) {
        return first == second || first.getAmount() == second.getAmount() && isSameFluidSameComponents(first, second);
    }

    @Override
    public String toString() {
        return getAmount() + " mB " + BuiltInRegistries.FLUID.getKey(getFluid());
    }
}
