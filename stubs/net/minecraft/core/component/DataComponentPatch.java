// Stand-in for Minecraft's net.minecraft.core.component.DataComponentPatch: only the members MMDLib calls, written from its callers.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Changes to a set of components: a new value (present) or a removal (empty) per type. */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    private static final String REMOVED_PREFIX = "!";

    /** A map from component id ("!id" for a removal, with an empty map as its value) to the value. */
    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(DataComponentPatch patch, DynamicOps<T> ops, T prefix) {
            Map<T, T> map = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.map.entrySet()) {
                DataComponentType<?> type = entry.getKey();
                if (type.isTransient()) continue;
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (id == null) return DataResult.error(() -> "Unregistered component type " + type);
                if (entry.getValue().isEmpty()) {
                    map.put(ops.createString(REMOVED_PREFIX + id), ops.createMap(Map.<T, T>of()));
                    continue;
                }
                DataResult<T> value = encodeValue(type, entry.getValue().get(), ops);
                if (value.isError()) return value.map(ignored -> prefix);
                map.put(ops.createString(id.toString()), value.getOrThrow());
            }
            return ops.mergeToMap(prefix, map);
        }

        @Override
        public <T> DataResult<Pair<DataComponentPatch, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                Builder builder = builder();
                for (Pair<T, T> entry : map.entries().toList()) {
                    DataResult<String> key = ops.getStringValue(entry.getFirst());
                    if (key.isError()) return key.map(ignored -> Pair.of(EMPTY, input));
                    String name = key.getOrThrow();
                    boolean removed = name.startsWith(REMOVED_PREFIX);
                    DataResult<ResourceLocation> id = ResourceLocation.read(removed ? name.substring(1) : name);
                    if (id.isError()) return id.map(ignored -> Pair.of(EMPTY, input));
                    DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(id.getOrThrow());
                    if (type == null) return DataResult.error(() -> "No component with type: '" + name + "'");
                    if (type.isTransient()) return DataResult.error(() -> "'" + name + "' is not a persistent component");
                    if (removed) {
                        builder.remove(type);
                        continue;
                    }
                    DataResult<?> value = decodeValue(type, builder, ops, entry.getSecond());
                    if (value.isError()) return value.map(ignored -> Pair.of(EMPTY, input));
                }
                return DataResult.success(Pair.of(builder.build(), input));
            });
        }
    };

    /** The count of values and of removals, then each value (id + value) and each removed id. */
    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC = StreamCodec.of(
            (buffer, patch) -> {
                int removed = (int) patch.map.values().stream().filter(Optional::isEmpty).count();
                buffer.writeVarInt(patch.map.size() - removed);
                buffer.writeVarInt(removed);
                patch.map.forEach((type, value) -> {
                    if (value.isPresent()) {
                        // Writes each component type as its full id string; the game's stream
                        // codec writes the type's integer registry id as a VarInt, so these bytes
                        // do not match the game's.
                        buffer.writeResourceLocation(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type));
                        writeValue(buffer, type, value.get());
                    }
                });
                patch.map.forEach((type, value) -> {
                    if (value.isEmpty()) buffer.writeResourceLocation(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type));
                });
            },
            buffer -> {
                int present = buffer.readVarInt();
                int removed = buffer.readVarInt();
                if (present == 0 && removed == 0) return EMPTY;
                Builder builder = builder();
                for (int i = 0; i < present; i++) readValue(buffer, readType(buffer), builder);
                for (int i = 0; i < removed; i++) builder.remove(readType(buffer));
                return builder.build();
            });

    private final Map<DataComponentType<?>, Optional<?>> map;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = map;
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable Optional<? extends T> get(DataComponentType<? extends T> type) {
        return (Optional<? extends T>) map.get(type);
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return Collections.unmodifiableMap(map).entrySet();
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<V> encodeValue(DataComponentType<T> type, Object value, DynamicOps<V> ops) {
        return type.codecOrThrow().encodeStart(ops, (T) value);
    }

    private static <T, V> DataResult<T> decodeValue(DataComponentType<T> type, Builder builder, DynamicOps<V> ops, V input) {
        return type.codecOrThrow().parse(ops, input).ifSuccess(value -> builder.set(type, value));
    }

    @SuppressWarnings("unchecked")
    private static <T> void writeValue(RegistryFriendlyByteBuf buffer, DataComponentType<T> type, Object value) {
        type.streamCodec().encode(buffer, (T) value);
    }

    private static <T> void readValue(RegistryFriendlyByteBuf buffer, DataComponentType<T> type, Builder builder) {
        builder.set(type, type.streamCodec().decode(buffer));
    }

    private static DataComponentType<?> readType(RegistryFriendlyByteBuf buffer) {
        ResourceLocation id = buffer.readResourceLocation();
        DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
        if (type == null) throw new IllegalArgumentException("Unknown component type " + id);
        return type;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof DataComponentPatch patch && map.equals(patch.map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return "DataComponentPatch" + map;
    }

    public static class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            map.put(type, Optional.of(value));
            return this;
        }

        public <T> Builder remove(DataComponentType<T> type) {
            map.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return map.isEmpty() ? EMPTY : new DataComponentPatch(Collections.unmodifiableMap(new LinkedHashMap<>(map)));
        }
    }
}
