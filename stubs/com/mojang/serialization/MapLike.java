// Stand-in for Mojang's DataFixerUpper com.mojang.serialization.MapLike: only the members MMDLib calls, written from its callers.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.stream.Stream;

/** Read access to a serialized map; get returns null for an absent key. */
public interface MapLike<T> {
    T get(T key);

    T get(String key);

    Stream<Pair<T, T>> entries();
}
