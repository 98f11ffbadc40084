// Stand-in for Minecraft's net.minecraft.core.Holder: only the members MMDLib calls, written from its callers.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.Optional;
import java.util.stream.Stream;

/** A reference to a value: either a direct value, or a registry entry. */
public interface Holder<T> {
    T value();

    boolean isBound();

    boolean is(ResourceLocation id);

    boolean is(ResourceKey<T> key);

    boolean is(TagKey<T> tag);

    Optional<ResourceKey<T>> unwrapKey();

    Stream<TagKey<T>> tags();

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override public boolean isBound() { return true; }
        @Override public boolean is(ResourceLocation id) { return false; }
        @Override public boolean is(ResourceKey<T> key) { return false; }
        @Override public boolean is(TagKey<T> tag) { return false; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        @Override public Stream<TagKey<T>> tags() { return Stream.empty(); }
    }

    /** A registry entry; its tags are those of its registry that list it. */
    class Reference<T> implements Holder<T> {
        private final HolderOwner<T> owner;
        private final ResourceKey<T> key;
        private T value;

        protected Reference(HolderOwner<T> owner, ResourceKey<T> key) {
            this.owner = owner;
            this.key = key;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner);
            return value;
        }

        void bindValue(T value) {
            this.value = value;
        }

        @Override public boolean isBound() { return value != null; }
        @Override public boolean is(ResourceLocation id) { return key.location().equals(id); }
        @Override public boolean is(ResourceKey<T> key) { return this.key == key; }

        /**
         * Reads membership from the owner registry's current tags and gives false if the owner
         * isn't a Registry; Minecraft checks the tag set bound to the reference and throws if none
         * is bound.
         */
        @Override
        public boolean is(TagKey<T> tag) {
            return owner instanceof Registry<T> registry && registry.getTag(tag).map(set -> set.contains(this)).orElse(false);
        }

        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }

        /**
         * Likewise derived from the registry here; Minecraft streams the bound tag set.
         */
        @Override
        public Stream<TagKey<T>> tags() {
            return owner instanceof Registry<T> registry
                    ? registry.asLookup().listTags().filter(set -> set.contains(this)).map(HolderSet.Named::key)
                    : Stream.empty();
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
