// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.data.MapData: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.data;

import com.blamejared.crafttweaker.api.data.visitor.DataVisitor;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

public class MapData implements IData {
    private final Map<String, IData> values;

    public MapData(Map<String, IData> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public Map<String, IData> asMap() {
        return new LinkedHashMap<>(values);
    }

    /** The entries as a compound tag; empty entries have no tag form and are left out. */
    @Override
    public CompoundTag getInternal() {
        CompoundTag tag = new CompoundTag();
        values.forEach((key, value) -> {
            if (!(value instanceof EmptyData)) {
                tag.put(key, value.getInternal());
            }
        });
        return tag;
    }

    @Override
    public <T> T accept(DataVisitor<T> visitor) {
        return visitor.visitMap(this);
    }
}
