// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.data.ByteData: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.data;

import com.blamejared.crafttweaker.api.data.visitor.DataVisitor;

import net.minecraft.nbt.ByteTag;

public class ByteData implements IData {
    private final ByteTag internal;

    public ByteData(byte value) {
        this.internal = ByteTag.valueOf(value);
    }

    @Override
    public ByteTag getInternal() {
        return internal;
    }

    @Override
    public <T> T accept(DataVisitor<T> visitor) {
        return visitor.visitByte(this);
    }
}
