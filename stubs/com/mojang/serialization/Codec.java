// Stand-in for Mojang's DataFixerUpper com.mojang.serialization.Codec: only the members MMDLib calls, written from its callers.
package com.mojang.serialization;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.PrimitiveCodec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

/** Decodes and encodes values of A in any DynamicOps format. */
public interface Codec<A> extends Encoder<A>, Decoder<A> {

    PrimitiveCodec<Boolean> BOOL = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, Boolean value) {
            return ops.createBoolean(value);
        }

        @Override
        public String toString() {
            return "Bool";
        }
    };
    PrimitiveCodec<Integer> INT = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Integer> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, Integer value) {
            return ops.createInt(value);
        }

        @Override
        public String toString() {
            return "Int";
        }
    };
    PrimitiveCodec<Long> LONG = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Long> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, Long value) {
            return ops.createLong(value);
        }

        @Override
        public String toString() {
            return "Long";
        }
    };
    PrimitiveCodec<Float> FLOAT = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Float> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, Float value) {
            return ops.createFloat(value);
        }

        @Override
        public String toString() {
            return "Float";
        }
    };
    PrimitiveCodec<Double> DOUBLE = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Double> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, Double value) {
            return ops.createDouble(value);
        }

        @Override
        public String toString() {
            return "Double";
        }
    };
    PrimitiveCodec<String> STRING = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<String> read(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, String value) {
            return ops.createString(value);
        }

        @Override
        public String toString() {
            return "String";
        }
    };

    /** Keeps the input as it is, in its own format. */
    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Dynamic<?>, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(new Dynamic<>(ops, input), ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(Dynamic<?> input, DynamicOps<T> ops, T prefix) {
            if (Objects.equals(input.getValue(), input.getOps().empty()))
                return DataResult.success(prefix);
            T value = input.convert(ops).getValue();
            if (Objects.equals(prefix, ops.empty()))
                return DataResult.success(value);
            return ops.getMap(value).flatMap(map -> {
                Map<T, T> entries = new LinkedHashMap<>();
                map.entries().forEach(entry -> entries.put(entry.getFirst(), entry.getSecond()));
                return ops.mergeToMap(prefix, entries);
            });
        }

        @Override
        public String toString() {
            return "passthrough";
        }
    };

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        // Unlike DFU, the codec built here has no toString of its own, so it prints as a plain
        // Object rather than as Codec[encoder decoder].
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return encoder.encode(input, ops, prefix);
            }
        };
    }

    /** Always decodes to the value (from any map input); encodes to nothing. */
    static <A> Codec<A> unit(A value) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).map(map -> Pair.of(value, input));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return ops.mapBuilder().build(prefix);
            }

            @Override
            public String toString() {
                return "UnitCodec[" + value + "]";
            }
        };
    }

    private static <N extends Number & Comparable<N>> Function<N, DataResult<N>> checkRange(N min, N max) {
        return value -> value.compareTo(min) >= 0 && value.compareTo(max) <= 0
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]", value);
    }

    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, DataResult<Integer>> check = checkRange(min, max);
        return INT.flatXmap(check, check);
    }

    static Codec<Double> doubleRange(double min, double max) {
        Function<Double, DataResult<Double>> check = checkRange(min, max);
        return DOUBLE.flatXmap(check, check);
    }

    /** A map with keys of any string-like codec; entries keep their order. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    Map<K, V> read = new LinkedHashMap<>();
                    List<String> failed = new ArrayList<>();
                    map.entries().forEach(entry -> {
                        DataResult<K> key = keyCodec.parse(ops, entry.getFirst());
                        DataResult<V> value = entry.getSecond() == null
                                ? DataResult.error(() -> "Null value for key " + entry.getFirst())
                                : elementCodec.parse(ops, entry.getSecond());
                        DataResult<Pair<K, V>> both = key.apply2(Pair::of, value);
                        both.error().ifPresent(error -> failed.add(error.message()));
                        both.resultOrPartial().ifPresent(pair -> {
                            if (read.putIfAbsent(pair.getFirst(), pair.getSecond()) != null)
                                failed.add("Duplicate entry for key: '" + pair.getFirst() + "'");
                        });
                    });
                    Map<K, V> result = ImmutableMap.copyOf(read);
                    if (!failed.isEmpty())
                        return DataResult.error(() -> String.join("; ", failed), Pair.of(result, input));
                    return DataResult.success(Pair.of(result, input));
                });
            }

            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                RecordBuilder<T> builder = ops.mapBuilder();
                input.forEach((key, value) -> builder.add(keyCodec.encodeStart(ops, key), elementCodec.encodeStart(ops, value)));
                return builder.build(prefix);
            }

            @Override
            public String toString() {
                return "UnboundedMapCodec[" + keyCodec + " -> " + elementCodec + "]";
            }
        };
    }

    /** Tries the first codec, then the second. */
    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<Either<F, S>, T>> firstRead = first.decode(ops, input).map(pair -> pair.mapFirst(Either::left));
                if (firstRead.isSuccess())
                    return firstRead;
                DataResult<Pair<Either<F, S>, T>> secondRead = second.decode(ops, input).map(pair -> pair.mapFirst(Either::right));
                if (secondRead.isSuccess())
                    return secondRead;
                if (firstRead.resultOrPartial().isPresent())
                    return firstRead;
                if (secondRead.resultOrPartial().isPresent())
                    return secondRead;
                return DataResult.error(() -> "Failed to parse either. First: " + firstRead.error().orElseThrow().message()
                        + "; Second: " + secondRead.error().orElseThrow().message());
            }

            @Override
            public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(value -> first.encode(value, ops, prefix), value -> second.encode(value, ops, prefix));
            }

            @Override
            public String toString() {
                return "EitherCodec[" + first + ", " + second + "]";
            }
        };
    }

    static <T> Codec<T> withAlternative(Codec<T> primary, Codec<? extends T> alternative) {
        return either(primary, alternative).xmap(Either::unwrap, Either::left);
    }

    static <T, U> Codec<T> withAlternative(Codec<T> primary, Codec<U> alternative, Function<U, T> converter) {
        return either(primary, alternative).xmap(either -> either.map(Function.identity(), converter), Either::left);
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> read = new ArrayList<>();
                    List<String> failed = new ArrayList<>();
                    stream.forEach(value -> {
                        DataResult<A> result = element.parse(ops, value);
                        result.error().ifPresent(error -> failed.add(error.message()));
                        result.resultOrPartial().ifPresent(read::add);
                    });
                    // The remainder is always ops.empty() here, whether or not elements failed;
                    // DFU's list codec instead returns the elements that failed to decode, as a
                    // list, in that place.
                    List<A> list = ImmutableList.copyOf(read);
                    if (!failed.isEmpty())
                        return DataResult.error(() -> String.join("; ", failed), Pair.of(list, ops.empty()));
                    return DataResult.success(Pair.of(list, ops.empty()));
                });
            }

            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> written = new ArrayList<>();
                List<String> failed = new ArrayList<>();
                for (A value : input) {
                    DataResult<T> result = element.encodeStart(ops, value);
                    result.error().ifPresent(error -> failed.add(error.message()));
                    result.resultOrPartial().ifPresent(written::add);
                }
                DataResult<T> merged = ops.mergeToList(prefix, written);
                return failed.isEmpty() ? merged : merged.flatMap(value -> DataResult.error(() -> String.join("; ", failed), value));
            }

            @Override
            public String toString() {
                return "ListCodec[" + element + "]";
            }
        };
    }

    /** A list whose size must be within [minSize, maxSize]. */
    default Codec<List<A>> listOf(int minSize, int maxSize) {
        Function<List<A>, DataResult<List<A>>> check = list -> {
            if (list.size() < minSize)
                return DataResult.error(() -> "List is too short: " + list.size() + ", expected range [" + minSize + "-" + maxSize + "]", list);
            if (list.size() > maxSize)
                return DataResult.error(() -> "List is too long: " + list.size() + ", expected range [" + minSize + "-" + maxSize + "]", list);
            return DataResult.success(list);
        };
        return listOf().flatXmap(check, check);
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> element = this;
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.of(ops.createString(name));
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null)
                    return DataResult.error(() -> "No key " + name + " in " + input);
                return element.parse(ops, value);
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix.add(name, element.encodeStart(ops, input));
            }

            @Override
            public String toString() {
                return "Field[" + name + ": " + element + "]";
            }
        };
    }

    private MapCodec<Optional<A>> optionalField(String name, boolean lenient) {
        Codec<A> element = this;
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.of(ops.createString(name));
            }

            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null)
                    return DataResult.success(Optional.empty());
                DataResult<A> parsed = element.parse(ops, value);
                if (parsed.isError() && lenient)
                    return DataResult.success(Optional.empty());
                return parsed.map(Optional::of);
            }

            @Override
            public <T> RecordBuilder<T> encode(Optional<A> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return input.isPresent() ? prefix.add(name, element.encodeStart(ops, input.get())) : prefix;
            }

            @Override
            public String toString() {
                return "OptionalFieldCodec[" + name + ": " + element + "]";
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return optionalField(name, false);
    }

    /** Absent gives the default; encoding the default leaves the field out. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalField(name, false).xmap(value -> value.orElse(defaultValue),
                value -> Objects.equals(value, defaultValue) ? Optional.empty() : Optional.of(value));
    }

    /** Like optionalFieldOf, but a value that fails to decode reads as absent. */
    default MapCodec<Optional<A>> lenientOptionalFieldOf(String name) {
        return optionalField(name, true);
    }

    /** Reads the "type" key with this codec, then the rest of the map with the codec for that type. */
    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
            Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> keyCodec = this;
        return new MapCodec<E>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.of(ops.createString(typeKey));
            }

            @Override
            public <T> DataResult<E> decode(DynamicOps<T> ops, MapLike<T> input) {
                T typeValue = input.get(typeKey);
                if (typeValue == null)
                    return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + input);
                return keyCodec.parse(ops, typeValue)
                        .flatMap(key -> codec.apply(key).decode(ops, input).map(Function.<E>identity()));
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> RecordBuilder<T> encode(E input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                A key = type.apply(input);
                MapCodec<E> element = (MapCodec<E>) codec.apply(key);
                return element.encode(input, ops, prefix.add(typeKey, keyCodec.encodeStart(ops, key)));
            }

            @Override
            public String toString() {
                return "KeyDispatchCodec[" + keyCodec + "]";
            }
        }.codec();
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(value -> DataResult.success(to.apply(value)), value -> DataResult.success(from.apply(value)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, value -> DataResult.success(from.apply(value)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(pair -> to.apply(pair.getFirst())
                        .<Pair<S, T>>map(value -> Pair.of(value, pair.getSecond())));
            }

            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).flatMap(value -> self.encode(value, ops, prefix));
            }

            @Override
            public String toString() {
                // Every result of xmap, comapFlatMap, flatXmap and validate prints with
                // "[xmapped]"; DFU names flatXmap results "[flatXmapped]" and comapFlatMap results
                // "[comapFlatMapped]".
                return self + "[xmapped]";
            }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> checker) {
        return flatXmap(checker, checker);
    }
}
