// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag: only the members NbtOps and NbtIo need.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Equal values give unequal tags here: unlike Minecraft's DoubleTag, this stub has no value-based
 * equals.
 */
public class DoubleTag extends NumericTag {
    private final double value;

    DoubleTag(double value) {
        this.value = value;
    }

    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public DoubleTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeDouble(value);
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
