// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.data.DoubleData: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.data;

import com.blamejared.crafttweaker.api.data.visitor.DataVisitor;

import net.minecraft.nbt.DoubleTag;

public class DoubleData implements IData {
    private final DoubleTag internal;

    public DoubleData(double value) {
        this.internal = DoubleTag.valueOf(value);
    }

    @Override
    public DoubleTag getInternal() {
        return internal;
    }

    @Override
    public <T> T accept(DataVisitor<T> visitor) {
        return visitor.visitDouble(this);
    }
}
