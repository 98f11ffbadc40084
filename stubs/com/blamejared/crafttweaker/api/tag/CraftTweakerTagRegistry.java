// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.tag.CraftTweakerTagRegistry: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.tag;

import com.blamejared.crafttweaker.api.tag.manager.type.KnownTagManager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/** One tag manager per registry. */
public final class CraftTweakerTagRegistry {
    public static final CraftTweakerTagRegistry INSTANCE = new CraftTweakerTagRegistry();

    private final Map<ResourceKey<?>, KnownTagManager<?>> managers = new HashMap<>();

    private CraftTweakerTagRegistry() {
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> KnownTagManager<T> knownTagManager(ResourceKey<? extends Registry<T>> registry) {
        return (KnownTagManager<T>) managers.computeIfAbsent(registry, key -> new KnownTagManager<>(registry));
    }
}
