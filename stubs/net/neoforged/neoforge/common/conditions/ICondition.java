// Stand-in for NeoForge's net.neoforged.neoforge.common.conditions.ICondition: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.common.conditions;

import java.util.Collection;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface ICondition {
    boolean test(IContext context);

    /** What conditions can see while data loads. */
    interface IContext {
        <T> Map<ResourceLocation, Collection<Holder<T>>> getAllTags(ResourceKey<? extends Registry<T>> registry);
    }
}
