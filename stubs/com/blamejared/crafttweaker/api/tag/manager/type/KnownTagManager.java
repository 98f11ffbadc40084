// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.tag.manager.type.KnownTagManager: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.tag.manager.type;

import com.blamejared.crafttweaker.api.tag.type.KnownTag;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** The tags of one registry. */
public final class KnownTagManager<T> {
    private final ResourceKey<? extends Registry<T>> registry;

    public KnownTagManager(ResourceKey<? extends Registry<T>> registry) {
        this.registry = registry;
    }

    public KnownTag<T> tag(ResourceLocation id) {
        return new KnownTag<>(TagKey.create(registry, id));
    }
}
