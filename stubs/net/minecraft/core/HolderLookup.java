// Stand-in for Minecraft's net.minecraft.core.HolderLookup: only the members MMDLib calls, written from its callers.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Lifecycle;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Lists the entries and tags of a registry. */
public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> listElements();

    Stream<HolderSet.Named<T>> listTags();

    /** The lookups of several registries by registry key. */
    interface Provider {
        Stream<ResourceKey<? extends Registry<?>>> listRegistries();

        <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Registry " + key.location() + " not found"));
        }

        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return RegistryOps.create(ops, this);
        }

        static Provider create(Stream<RegistryLookup<?>> lookups) {
            Map<ResourceKey<? extends Registry<?>>, RegistryLookup<?>> byKey =
                    lookups.collect(Collectors.toUnmodifiableMap(RegistryLookup::key, Function.identity()));
            return new Provider() {
                @Override
                public Stream<ResourceKey<? extends Registry<?>>> listRegistries() {
                    return byKey.keySet().stream();
                }

                @Override
                @SuppressWarnings("unchecked")
                public <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                    return Optional.ofNullable((RegistryLookup<T>) byKey.get(key));
                }
            };
        }
    }

    /** The lookup of one registry. */
    interface RegistryLookup<T> extends HolderLookup<T>, HolderOwner<T> {
        ResourceKey<? extends Registry<? extends T>> key();

        Lifecycle registryLifecycle();

        /** A lookup that forwards to another one. */
        interface Delegate<T> extends RegistryLookup<T> {
            RegistryLookup<T> parent();

            @Override default ResourceKey<? extends Registry<? extends T>> key() { return parent().key(); }
            @Override default Lifecycle registryLifecycle() { return parent().registryLifecycle(); }
            @Override default Stream<Holder.Reference<T>> listElements() { return parent().listElements(); }
            @Override default Stream<HolderSet.Named<T>> listTags() { return parent().listTags(); }
            @Override default Optional<Holder.Reference<T>> get(ResourceKey<T> key) { return parent().get(key); }
            @Override default Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return parent().get(tag); }
        }
    }
}
