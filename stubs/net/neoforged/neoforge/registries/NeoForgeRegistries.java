// Stand-in for NeoForge's net.neoforged.neoforge.registries.NeoForgeRegistries: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidType;

/** NeoForge's own registries; they are listed in {@link BuiltInRegistries#REGISTRY} beside the game's. */
public final class NeoForgeRegistries {
    public static final Registry<FluidType> FLUID_TYPES = add(new MappedRegistry<>(Keys.FLUID_TYPES));

    private NeoForgeRegistries() {
    }

    @SuppressWarnings("unchecked")
    private static <T> Registry<T> add(Registry<T> registry) {
        BuiltInRegistries.REGISTRY.register((ResourceKey<Registry<?>>) (ResourceKey<?>) registry.key(), registry);
        return registry;
    }

    public static final class Keys {
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES =
                ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", "fluid_type"));

        private Keys() {
        }
    }
}
