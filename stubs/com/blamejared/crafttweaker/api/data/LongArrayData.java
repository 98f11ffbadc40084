// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.data.LongArrayData: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.data;

import com.blamejared.crafttweaker.api.data.visitor.DataVisitor;

import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.ListTag;

public class LongArrayData implements IData {
    private final long[] values;

    public LongArrayData(long[] values) {
        this.values = values.clone();
    }

    public List<IData> asList() {
        return Arrays.stream(values).<IData>mapToObj(LongData::new).toList();
    }

    /** The longs as a list of long tags (the NBT stand-ins have no long array tag). */
    @Override
    public ListTag getInternal() {
        ListTag tag = new ListTag();
        asList().forEach(value -> tag.add(value.getInternal()));
        return tag;
    }

    @Override
    public <T> T accept(DataVisitor<T> visitor) {
        return visitor.visitLongArray(this);
    }
}
