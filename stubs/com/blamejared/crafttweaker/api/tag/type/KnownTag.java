// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.tag.type.KnownTag: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.tag.type;

import com.blamejared.crafttweaker.api.util.Many;

import net.minecraft.tags.TagKey;

/** A tag of a registry, by id. */
public final class KnownTag<T> {
    private final TagKey<T> key;

    public KnownTag(TagKey<T> key) {
        this.key = key;
    }

    public TagKey<T> getTagKey() {
        return key;
    }

    public Many<KnownTag<T>> withAmount(int amount) {
        return new Many<>(this, amount);
    }

    /** {@code <tag:registry:id>}. */
    public String getCommandString() {
        return "<tag:" + key.registry().location().getPath() + ":" + key.location() + ">";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof KnownTag<?> tag && key.equals(tag.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
