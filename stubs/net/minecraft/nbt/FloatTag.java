// Stand-in for Minecraft's net.minecraft.nbt.FloatTag: only the members NbtOps and NbtIo need.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Equal values give unequal tags here: unlike Minecraft's FloatTag, this stub has no value-based
 * equals.
 */
public class FloatTag extends NumericTag {
    private final float value;

    FloatTag(float value) {
        this.value = value;
    }

    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public FloatTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeFloat(value);
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
