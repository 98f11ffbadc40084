// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.BaseCapability: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;

public abstract class BaseCapability<T, C> {
    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;

    protected BaseCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    public final ResourceLocation name() { return name; }
    public final Class<T> typeClass() { return typeClass; }
    public final Class<C> contextClass() { return contextClass; }

    @SuppressWarnings("unchecked")
    static <K extends BaseCapability<?, ?>> K intern(java.util.Map<ResourceLocation, K> registry, K created) {
        K existing = registry.putIfAbsent(created.name(), created);
        if (existing == null) return created;
        if (existing.typeClass() != created.typeClass() || existing.contextClass() != created.contextClass())
            throw new IllegalArgumentException("Capability " + created.name() + " already exists with other classes");
        return existing;
    }
}
