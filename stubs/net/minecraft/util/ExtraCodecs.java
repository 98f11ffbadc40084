// Stand-in for Minecraft's net.minecraft.util.ExtraCodecs: only the members MMDLib calls, written from its callers.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class ExtraCodecs {
    public static final Codec<Float> POSITIVE_FLOAT = Codec.FLOAT.validate(value -> value > 0.0F
            ? DataResult.success(value)
            : DataResult.error(() -> "Value must be positive: " + value));

    private ExtraCodecs() {
    }
}
