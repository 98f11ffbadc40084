// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.data.ListData: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.data;

import com.blamejared.crafttweaker.api.data.visitor.DataVisitor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.ListTag;

public class ListData implements IData {
    private final List<IData> values;

    public ListData(List<IData> values) {
        this.values = new ArrayList<>(values);
    }

    public List<IData> asList() {
        return new ArrayList<>(values);
    }

    @Override
    public ListTag getInternal() {
        ListTag tag = new ListTag();
        values.forEach(value -> tag.add(value.getInternal()));
        return tag;
    }

    @Override
    public <T> T accept(DataVisitor<T> visitor) {
        return visitor.visitList(this);
    }
}
