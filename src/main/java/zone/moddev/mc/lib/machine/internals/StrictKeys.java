/*
 * Decoding first checks the input's keys and then delegates to the wrapped codec; encoding is
 * passed through unchanged.
 */
package zone.moddev.mc.lib.machine.internals;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;

import java.util.List;
import java.util.Optional;
import java.util.TreeSet;

// Wraps a codec so decoding a map with keys outside the given set fails.
final class StrictKeys {
    private StrictKeys() {
    }

    static <T> Codec<T> of(final Codec<T> codec, final String... keys) {
        // The TreeSet keeps the expected keys sorted, so the error message lists them in a stable
        // order.
        final var known = new TreeSet<String>(List.of(keys));
        return Codec.of(codec, new Decoder<>() {
            @Override
            public <O> DataResult<Pair<T, O>> decode(final DynamicOps<O> ops, final O input) {
                // Input that is not a map skips the key check, and the wrapped codec reports its
                // own error.
                final var map = ops.getMap(input).result();
                if (map.isPresent()) {
                    final var unknown = map.get().entries()
                            .map(entry -> ops.getStringValue(entry.getFirst()).result().orElse("?"))
                            .filter(key -> !known.contains(key))
                            .sorted()
                            .toList();
                    if (!unknown.isEmpty())
                        return DataResult.error(() -> "Unknown keys " + unknown + "; expected " + known);
                }
                return codec.decode(ops, input);
            }
        });
    }
}
