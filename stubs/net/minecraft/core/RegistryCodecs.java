// Stand-in for Minecraft's net.minecraft.core.RegistryCodecs: only the members MMDLib calls, written from its callers.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    /**
     * A holder set of one registry (looked up in the root registry): "#tag", one entry id, or a list of entry ids.
     */
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registryKey) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(HolderSet<E> set, DynamicOps<T> ops, T prefix) {
                Optional<TagKey<E>> tag = set.unwrapKey();
                if (tag.isPresent()) return ops.mergeToPrimitive(prefix, ops.createString("#" + tag.get().location()));
                List<T> ids = new ArrayList<>();
                for (Holder<E> holder : set) {
                    Optional<ResourceKey<E>> key = holder.unwrapKey();
                    if (key.isEmpty()) return DataResult.error(() -> "Can't encode unregistered value " + holder + " of " + registryKey);
                    ids.add(ops.createString(key.get().location().toString()));
                }
                return ids.size() == 1 ? ops.mergeToPrimitive(prefix, ids.getFirst()) : ops.mergeToList(prefix, ids);
            }

            @Override
            public <T> DataResult<Pair<HolderSet<E>, T>> decode(DynamicOps<T> ops, T input) {
                // Finds the registry in the root built-in registry and accepts any ops, whereas
                // Minecraft's codec takes holders from the registries carried by RegistryOps and
                // fails with other ops.
                @SuppressWarnings("unchecked")
                Registry<E> registry = (Registry<E>) BuiltInRegistries.REGISTRY.get(registryKey.location());
                if (registry == null) return DataResult.error(() -> "Unknown registry " + registryKey);
                DataResult<String> single = ops.getStringValue(input);
                if (single.isSuccess()) {
                    String text = single.getOrThrow();
                    if (text.startsWith("#")) {
                        return ResourceLocation.read(text.substring(1)).map(id ->
                                Pair.of(registry.getOrCreateTag(TagKey.create(registryKey, id)), input));
                    }
                    return holder(registry, text).map(holder -> Pair.of(HolderSet.direct(holder), input));
                }
                return ops.getStream(input).flatMap(stream -> {
                    List<Holder<E>> holders = new ArrayList<>();
                    for (T element : stream.toList()) {
                        DataResult<Holder<E>> holder = ops.getStringValue(element).flatMap(text -> holder(registry, text));
                        if (holder.isError()) return holder.map(ignored -> Pair.of(HolderSet.direct(holders), input));
                        holders.add(holder.getOrThrow());
                    }
                    return DataResult.success(Pair.of(HolderSet.direct(holders), input));
                });
            }
        };
    }

    private static <E> DataResult<Holder<E>> holder(Registry<E> registry, String text) {
        return ResourceLocation.read(text).flatMap(id -> registry.getHolder(id).<DataResult<Holder<E>>>map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown registry element in " + registry.key() + ": " + id)));
    }
}
