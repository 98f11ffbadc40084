// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.data.IntArrayData: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.data;

import com.blamejared.crafttweaker.api.data.visitor.DataVisitor;

import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.IntArrayTag;

public class IntArrayData implements IData {
    private final int[] values;

    public IntArrayData(int[] values) {
        this.values = values.clone();
    }

    public List<IData> asList() {
        return Arrays.stream(values).<IData>mapToObj(IntData::new).toList();
    }

    @Override
    public IntArrayTag getInternal() {
        return new IntArrayTag(values.clone());
    }

    @Override
    public <T> T accept(DataVisitor<T> visitor) {
        return visitor.visitIntArray(this);
    }
}
