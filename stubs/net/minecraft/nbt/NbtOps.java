// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: only the members MMDLib calls, written from its callers.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/** DynamicOps over NBT tags; booleans are bytes, the empty value is EndTag, mixed lists wrap their elements. */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
    private static final String WRAPPER_KEY = "";

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createNumeric(Number value) {
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        List<Tag> all = values.toList();
        boolean mixed = all.stream().map(Tag::getId).distinct().count() > 1;
        ListTag list = new ListTag();
        for (Tag tag : all) {
            if (mixed && !(tag instanceof CompoundTag compound && !isWrapper(compound))) {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put(WRAPPER_KEY, tag);
                tag = wrapper;
            }
            list.add(tag);
        }
        return list;
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> entries) {
        CompoundTag compound = new CompoundTag();
        entries.forEach(entry -> {
            if (entry.getSecond() != EndTag.INSTANCE)
                compound.put(entry.getFirst().getAsString(), entry.getSecond());
        });
        return compound;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        if (input instanceof NumericTag number)
            return DataResult.success(number.getAsNumber());
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        if (input instanceof StringTag string)
            return DataResult.success(string.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list)
            return DataResult.success(list.getElementType() == Tag.TAG_COMPOUND
                    ? list.stream().map(tag -> unwrap((CompoundTag) tag)) : new ArrayList<>(list).stream());
        // Only lists and int arrays stream here. Any other tag gives an error, whereas Minecraft's
        // NbtOps also streams the elements of byte and long arrays.
        if (input instanceof IntArrayTag array)
            return DataResult.success(Arrays.stream(array.getAsIntArray()).mapToObj(IntTag::valueOf));
        return DataResult.error(() -> "Not a list: " + input);
    }

    private static boolean isWrapper(CompoundTag tag) {
        return tag.size() == 1 && tag.contains(WRAPPER_KEY);
    }

    private static Tag unwrap(CompoundTag tag) {
        return isWrapper(tag) ? tag.get(WRAPPER_KEY) : tag;
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (input instanceof CompoundTag compound)
            return DataResult.success(compound.getAllKeys().stream().map(key -> Pair.of(createString(key), compound.get(key))));
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps instanceof NbtOps)
            return (U) input;
        return switch (input) {
            case null -> outOps.empty();
            case EndTag end -> outOps.empty();
            case ByteTag tag -> outOps.createByte(tag.getAsByte());
            case ShortTag tag -> outOps.createShort(tag.getAsShort());
            case IntTag tag -> outOps.createInt(tag.getAsInt());
            case LongTag tag -> outOps.createLong(tag.getAsLong());
            case FloatTag tag -> outOps.createFloat(tag.getAsFloat());
            case DoubleTag tag -> outOps.createDouble(tag.getAsDouble());
            case StringTag tag -> outOps.createString(tag.getAsString());
            case CompoundTag tag -> convertMap(outOps, tag);
            default -> convertList(outOps, input);
        };
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
