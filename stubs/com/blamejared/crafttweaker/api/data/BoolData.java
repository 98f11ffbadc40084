// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.data.BoolData: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.data;

import com.blamejared.crafttweaker.api.data.visitor.DataVisitor;

import net.minecraft.nbt.ByteTag;

public class BoolData implements IData {
    private final ByteTag internal;

    public BoolData(boolean value) {
        this.internal = ByteTag.valueOf(value);
    }

    @Override
    public ByteTag getInternal() {
        return internal;
    }

    @Override
    public <T> T accept(DataVisitor<T> visitor) {
        return visitor.visitBool(this);
    }
}
