// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.data.ByteArrayData: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.data;

import com.blamejared.crafttweaker.api.data.visitor.DataVisitor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.ListTag;

public class ByteArrayData implements IData {
    private final byte[] values;

    public ByteArrayData(byte[] values) {
        this.values = values.clone();
    }

    public List<IData> asList() {
        List<IData> list = new ArrayList<>(values.length);
        for (byte value : values) {
            list.add(new ByteData(value));
        }
        return list;
    }

    /** The bytes as a list of byte tags (the NBT stand-ins have no byte array tag). */
    @Override
    public ListTag getInternal() {
        ListTag tag = new ListTag();
        asList().forEach(value -> tag.add(value.getInternal()));
        return tag;
    }

    @Override
    public <T> T accept(DataVisitor<T> visitor) {
        return visitor.visitByteArray(this);
    }
}
