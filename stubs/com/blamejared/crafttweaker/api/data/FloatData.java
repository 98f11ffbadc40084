// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.data.FloatData: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.data;

import com.blamejared.crafttweaker.api.data.visitor.DataVisitor;

import net.minecraft.nbt.FloatTag;

public class FloatData implements IData {
    private final FloatTag internal;

    public FloatData(float value) {
        this.internal = FloatTag.valueOf(value);
    }

    @Override
    public FloatTag getInternal() {
        return internal;
    }

    @Override
    public <T> T accept(DataVisitor<T> visitor) {
        return visitor.visitFloat(this);
    }
}
