// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.data.LongData: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.data;

import com.blamejared.crafttweaker.api.data.visitor.DataVisitor;

import net.minecraft.nbt.LongTag;

public class LongData implements IData {
    private final LongTag internal;

    public LongData(long value) {
        this.internal = LongTag.valueOf(value);
    }

    @Override
    public LongTag getInternal() {
        return internal;
    }

    @Override
    public <T> T accept(DataVisitor<T> visitor) {
        return visitor.visitLong(this);
    }
}
