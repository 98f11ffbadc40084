// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.data.IntData: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.data;

import com.blamejared.crafttweaker.api.data.visitor.DataVisitor;

import net.minecraft.nbt.IntTag;

public class IntData implements IData {
    private final IntTag internal;

    public IntData(int value) {
        this.internal = IntTag.valueOf(value);
    }

    @Override
    public IntTag getInternal() {
        return internal;
    }

    @Override
    public <T> T accept(DataVisitor<T> visitor) {
        return visitor.visitInt(this);
    }
}
