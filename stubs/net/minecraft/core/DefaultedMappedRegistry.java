// Stand-in for Minecraft's net.minecraft.core.DefaultedMappedRegistry: unknown ids give the default entry, unknown values the default id.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

import java.util.Optional;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    @Override
    public ResourceLocation getDefaultKey() {
        return defaultKey;
    }

    @Override
    public @Nullable ResourceLocation getKey(T value) {
        ResourceLocation id = super.getKey(value);
        return id != null ? id : defaultKey;
    }

    @Override
    public @Nullable T get(@Nullable ResourceLocation id) {
        T value = id == null ? null : super.get(id);
        return value != null ? value : super.get(defaultKey);
    }

    @Override
    public Optional<T> getOptional(@Nullable ResourceLocation id) {
        return Optional.ofNullable(id == null ? null : super.get(id));
    }

    @Override
    public Optional<T> getOptional(@Nullable ResourceKey<T> key) {
        return Optional.ofNullable(key == null ? null : super.get(key));
    }

    @Override
    public @Nullable T get(@Nullable ResourceKey<T> key) {
        T value = key == null ? null : super.get(key);
        return value != null ? value : super.get(defaultKey);
    }
}
