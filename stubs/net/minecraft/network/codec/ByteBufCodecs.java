// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs: only the members MMDLib calls, written from its callers.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface ByteBufCodecs {
    int MAX_COLLECTION_SIZE = 65536;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(
            (buffer, text) -> Utf8String.write(buffer, text, 32767), buffer -> Utf8String.read(buffer, 32767));
    /**
     * Reading applies no NBT size quota in this stub, unlike Minecraft, whose TAG codec limits how
     * many bytes a tag may take.
     */
    StreamCodec<ByteBuf, Tag> TAG = StreamCodec.of((buffer, tag) -> {
        try {
            NbtIo.writeAnyTag(tag, new ByteBufOutputStream(buffer));
        } catch (IOException exception) {
            throw new EncoderException("Failed to write NBT: " + exception.getMessage(), exception);
        }
    }, buffer -> {
        try {
            return NbtIo.readAnyTag(new ByteBufInputStream(buffer));
        } catch (IOException exception) {
            throw new DecoderException("Failed to read NBT: " + exception.getMessage(), exception);
        }
    });
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = TAG.map(tag -> {
        if (tag instanceof CompoundTag compound)
            return compound;
        throw new DecoderException("Not a compound tag: " + tag);
    }, compound -> compound);

    static int readCount(ByteBuf buffer, int max) {
        int count = VarInt.read(buffer);
        if (count < 0 || count > max)
            throw new DecoderException(count + " elements exceeded max size of: " + max);
        return count;
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return element -> StreamCodec.of((buffer, values) -> {
            VarInt.write(buffer, values.size());
            values.forEach(value -> element.encode(buffer, value));
        }, buffer -> {
            // Decoding rejects more than MAX_COLLECTION_SIZE elements in this stub, unlike
            // Minecraft, whose list() allows any count up to Integer.MAX_VALUE.
            int count = readCount(buffer, MAX_COLLECTION_SIZE);
            List<V> values = new ArrayList<>(Math.min(count, 65536));
            for (int i = 0; i < count; i++)
                values.add(element.decode(buffer));
            return values;
        });
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        // Defaults to MAX_COLLECTION_SIZE here, unlike Minecraft, where this overload allows up to
        // Integer.MAX_VALUE entries.
        return map(factory, keyCodec, valueCodec, MAX_COLLECTION_SIZE);
    }

    /** A map of at most maxSize entries: the count, then each key and value. */
    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec, int maxSize) {
        return StreamCodec.of((buffer, map) -> {
            if (map.size() > maxSize)
                throw new EncoderException("Map size " + map.size() + " is larger than allowed " + maxSize);
            VarInt.write(buffer, map.size());
            map.forEach((key, value) -> {
                keyCodec.encode(buffer, key);
                valueCodec.encode(buffer, value);
            });
        }, buffer -> {
            int count = readCount(buffer, maxSize);
            M map = factory.apply(Math.min(count, 65536));
            for (int i = 0; i < count; i++) {
                K key = keyCodec.decode(buffer);
                map.put(key, valueCodec.decode(buffer));
            }
            return map;
        });
    }

    /** Sends a value as the NBT its codec writes, resolving registry entries against the buffer's registries. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return StreamCodec.of((buffer, value) -> {
            DynamicOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, buffer.registryAccess());
            TAG.encode(buffer, codec.encodeStart(ops, value)
                    .getOrThrow(message -> new EncoderException("Failed to encode: " + message + " " + value)));
        }, buffer -> {
            DynamicOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, buffer.registryAccess());
            Tag tag = TAG.decode(buffer);
            return codec.parse(ops, tag).getOrThrow(message -> new DecoderException("Failed to decode: " + message + " " + tag));
        });
    }

    /** A registry entry, sent by its id. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, Holder<T>> holderRegistry(ResourceKey<? extends Registry<T>> registryKey) {
        // Writes the entry's resource location in this stub, unlike Minecraft, which sends its
        // numeric registry id as a VarInt, so holderSet's direct entries also differ on the wire.
        return StreamCodec.of((buffer, holder) -> buffer.writeResourceLocation(holder.unwrapKey()
                .orElseThrow(() -> new EncoderException("Can't send unregistered value " + holder + " of " + registryKey)).location()),
                buffer -> {
                    ResourceLocation id = buffer.readResourceLocation();
                    Registry<T> registry = buffer.registryAccess().registryOrThrow(registryKey);
                    return registry.getHolder(id).<Holder<T>>map(holder -> holder)
                            .orElseThrow(() -> new DecoderException("Unknown " + registryKey.location() + " entry " + id));
                });
    }

    /** A tag (count 0, then its id) or a direct list (count + 1, then each entry). */
    static <T> StreamCodec<RegistryFriendlyByteBuf, HolderSet<T>> holderSet(ResourceKey<? extends Registry<T>> registryKey) {
        StreamCodec<RegistryFriendlyByteBuf, Holder<T>> holder = holderRegistry(registryKey);
        return StreamCodec.of((buffer, set) -> {
            var tag = set.unwrapKey();
            if (tag.isPresent()) {
                buffer.writeVarInt(0);
                buffer.writeResourceLocation(tag.get().location());
            } else {
                buffer.writeVarInt(set.size() + 1);
                set.forEach(entry -> holder.encode(buffer, entry));
            }
        }, buffer -> {
            int count = buffer.readVarInt() - 1;
            if (count == -1) {
                Registry<T> registry = buffer.registryAccess().registryOrThrow(registryKey);
                return registry.getOrCreateTag(TagKey.create(registryKey, buffer.readResourceLocation()));
            }
            if (count > MAX_COLLECTION_SIZE)
                throw new DecoderException(count + " elements exceeded max size of: " + MAX_COLLECTION_SIZE);
            List<Holder<T>> entries = new ArrayList<>();
            for (int i = 0; i < count; i++)
                entries.add(holder.decode(buffer));
            return HolderSet.direct(entries);
        });
    }
}
