/*
 * Keeps a process-wide registry of transfer domains, each pairing a namespaced id with the handler
 * class it exposes. Registration rejects repeated ids, and require looks a type up by id, throwing
 * when it is absent; items, fluids and energy are registered when the class initializes.
 */
package zone.moddev.mc.lib.api.automation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/** Addon-extensible typed transfer domain. */
public final class ResourceType<T> {

    /**
     * Declared before the built-in constants because static initializers run in order; the
     * register calls below would otherwise find this map null. Insertion order is kept.
     */
    private static final java.util.Map<ResourceLocation, ResourceType<?>> TYPES = new java.util.LinkedHashMap<>();

    public static final ResourceType<IItemHandler> ITEMS = register("mmdlib:items", IItemHandler.class);
    public static final ResourceType<IFluidHandler> FLUIDS = register("mmdlib:fluids", IFluidHandler.class);
    public static final ResourceType<IEnergyStorage> ENERGY = register("mmdlib:energy", IEnergyStorage.class);

    private final ResourceLocation id;
    private final Class<T> handlerType;

    private ResourceType(ResourceLocation id, Class<T> handlerType) {
        this.id = id;
        this.handlerType = handlerType;
    }

    public static synchronized <T> ResourceType<T> register(String id, Class<T> handlerType) {
        var key = ResourceLocation.parse(id);

        // Registering the same id twice throws rather than replacing the earlier type.
        if (TYPES.containsKey(key)) {
            throw new IllegalArgumentException("Duplicate resource type: " + key);
        }

        var type = new ResourceType<>(key, java.util.Objects.requireNonNull(handlerType));
        TYPES.put(key, type);
        return type;
    }

    public ResourceLocation id() {
        return id;
    }

    public Class<T> handlerType() {
        return handlerType;
    }

    public static ResourceType<?> require(ResourceLocation id) {
        var type = TYPES.get(id);

        if (type == null) {
            throw new IllegalArgumentException("Unknown resource type: " + id);
        }

        return type;
    }

}
