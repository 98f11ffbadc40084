package zone.moddev.mc.lib.api.entity;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/// Immutable persisted representation of one entity, compared by its NBT data.
public final class EntitySnapshot {
    /// Empty snapshot.
    public static final EntitySnapshot EMPTY = new EntitySnapshot(new CompoundTag());
    /// Standard NBT persistence.
    public static final Codec<EntitySnapshot> CODEC = CompoundTag.CODEC.xmap(EntitySnapshot::new, EntitySnapshot::data);

    private final CompoundTag data;
    private final int hash;

    /// Wraps one complete entity persistence tag.
    public EntitySnapshot(CompoundTag data) {
        // Copying isolates the tag from the caller. Since data() also copies, the stored tag never
        // changes and the hash cached below stays valid.
        this.data = Objects.requireNonNull(data).copy();
        hash = this.data.hashCode();
    }

    /// Captures a live entity without customizing the saved tag.
    public static EntitySnapshot capture(Entity entity) {
        return capture(entity, ignored -> {
        });
    }

    /// Captures a live entity after letting the caller adjust the saved tag.
    public static EntitySnapshot capture(Entity entity, Consumer<CompoundTag> customize) {
        final CompoundTag result = new CompoundTag();
        // If the entity declines to save, the result is EMPTY and customize is not called.
        if (!entity.save(result)) return EMPTY;
        customize.accept(result);
        return new EntitySnapshot(result);
    }

    /// Defensive NBT copy.
    public CompoundTag data() {
        return data.copy();
    }

    /// Whether this is the empty entity value.
    public boolean isEmpty() {
        return data.isEmpty();
    }

    /// Persisted Minecraft entity type identifier, without validating installed content.
    public Optional<ResourceLocation> typeId() {
        final String id = data.getString("id");
        // A missing or blank id gives empty, and an unparseable one gives empty through tryParse.
        return id.isBlank() ? Optional.empty() : Optional.ofNullable(ResourceLocation.tryParse(id));
    }

    /// Persisted stable identity, when present.
    public Optional<UUID> uuid() {
        return data.hasUUID("UUID") ? Optional.of(data.getUUID("UUID")) : Optional.empty();
    }

    /// Resolves the concrete entity type from this persisted snapshot.
    public Optional<EntityType<?>> type() {
        return EntityType.by(data);
    }

    /// The structured name, when the snapshot persists a valid one.
    public Optional<Component> customName() {
        if (!data.contains("CustomName")) return Optional.empty();
        // The name is read as a JSON string tag. Malformed JSON or an invalid component gives
        // empty instead of throwing.
        try { return ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(data.getString("CustomName"))).result(); }
        catch (RuntimeException ignored) { return Optional.empty(); }
    }

    /// Creates an unadded entity of the expected type and applies this exact persisted state.
    public <T extends Entity> Optional<T> createDetached(Level level, Class<T> expected) {
        // Only a single entity is rebuilt, so snapshots that carry passengers are refused.
        if (level == null || isEmpty() || data.contains("Passengers")) return Optional.empty();
        try {
            final Entity entity = type().map(type -> type.create(level)).orElse(null);
            // isInstance is false for null, which covers an unknown type or a failed create.
            if (!expected.isInstance(entity)) return Optional.empty();
            // The entity loads a copy, so it cannot alter this snapshot's tag.
            entity.load(data());
            return Optional.of(expected.cast(entity));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    @Override
    public boolean equals(Object other) {
        // Equality is by NBT content, matching the hash taken from the same tag.
        return other instanceof EntitySnapshot snapshot && data.equals(snapshot.data);
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
