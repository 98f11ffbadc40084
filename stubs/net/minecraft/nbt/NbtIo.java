// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: the network form of a tag (type id, then payload) that ByteBufCodecs.COMPOUND_TAG writes and reads.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END)
            tag.write(output);
    }

    public static Tag readAnyTag(DataInput input) throws IOException {
        return read(input.readByte(), input, 0);
    }

    private static Tag read(byte type, DataInput input, int depth) throws IOException {
        if (depth > MAX_DEPTH)
            throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        switch (type) {
            case Tag.TAG_END:
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                return ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT:
                return ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT:
                return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG:
                return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT:
                return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE:
                return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_STRING:
                return StringTag.valueOf(input.readUTF());
            case Tag.TAG_INT_ARRAY: {
                int[] data = new int[length(input)];
                for (int i = 0; i < data.length; i++)
                    data[i] = input.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LIST: {
                byte elementType = input.readByte();
                int size = length(input);
                if (elementType == Tag.TAG_END && size > 0)
                    throw new IOException("Missing type on ListTag");
                List<Tag> list = new ArrayList<>(Math.min(size, 1024));
                for (int i = 0; i < size; i++)
                    list.add(read(elementType, input, depth + 1));
                return new ListTag(list, elementType);
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                byte entryType;
                while ((entryType = input.readByte()) != Tag.TAG_END)
                    compound.put(input.readUTF(), read(entryType, input, depth + 1));
                return compound;
            }
            // Byte arrays (id 7) and long arrays (id 12) end up here and throw, unlike Minecraft,
            // which reads both. Apart from the depth check above, this stub also keeps no byte
            // quota, where Minecraft's NbtAccounter does.
            default:
                throw new IOException("Invalid tag id: " + type);
        }
    }

    private static int length(DataInput input) throws IOException {
        int length = input.readInt();
        if (length < 0)
            throw new IOException("Negative NBT length " + length);
        return length;
    }
}
