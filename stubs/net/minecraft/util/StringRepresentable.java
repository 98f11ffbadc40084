// Stand-in for Minecraft's net.minecraft.util.StringRepresentable: only the members MMDLib calls, written from its callers.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** Something with a stable serialized name, such as an enum constant written in data files. */
public interface StringRepresentable {
    String getSerializedName();

    /** Reads and writes the constants by their serialized names. */
    static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
        Map<String, E> byName = Arrays.stream(values.get())
                .collect(Collectors.toMap(StringRepresentable::getSerializedName, Function.identity()));
        return Codec.STRING.flatXmap(name -> {
            E value = byName.get(name);
            return value != null ? DataResult.success(value) : DataResult.error(() -> "Unknown element name:" + name);
        }, value -> DataResult.success(value.getSerializedName()));
    }
}
