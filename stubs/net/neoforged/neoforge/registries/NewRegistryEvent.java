// Stand-in for NeoForge's net.neoforged.neoforge.registries.NewRegistryEvent: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted before registration; mods create their own registries, which join the root registry. */
public class NewRegistryEvent extends Event implements IModBusEvent {
    @SuppressWarnings("unchecked")
    public <T> Registry<T> create(RegistryBuilder<T> builder) {
        Registry<T> registry = builder.create();
        BuiltInRegistries.REGISTRY.register((ResourceKey<Registry<?>>) (ResourceKey<?>) registry.key(), registry);
        return registry;
    }
}
