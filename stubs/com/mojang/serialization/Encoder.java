// Stand-in for Mojang's DataFixerUpper com.mojang.serialization.Encoder: the half of Codec that writes, as Codec.of takes it.
package com.mojang.serialization;

public interface Encoder<A> {
    /** Writes a value into (merged with) the given prefix. */
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }
}
