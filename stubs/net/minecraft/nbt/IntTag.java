// Stand-in for Minecraft's net.minecraft.nbt.IntTag: only the members NbtOps and NbtIo need.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Equal values give unequal tags here: unlike Minecraft's IntTag, this stub has no value-based
 * equals.
 */
public class IntTag extends NumericTag {
    private final int value;

    IntTag(int value) {
        this.value = value;
    }

    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public IntTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(value);
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public String toString() {
        return value + "";
    }
}
