// Stand-in for NeoForge's net.neoforged.neoforge.registries.RegistryBuilder: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/** Describes a new registry for {@link NewRegistryEvent#create}. */
public class RegistryBuilder<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;

    public RegistryBuilder(ResourceKey<? extends Registry<T>> registryKey) {
        this.registryKey = registryKey;
    }

    public Registry<T> create() {
        // Plain MappedRegistry; NeoForge applies builder settings.
        return new MappedRegistry<>(registryKey);
    }
}
