// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.data.ShortData: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.data;

import com.blamejared.crafttweaker.api.data.visitor.DataVisitor;

import net.minecraft.nbt.ShortTag;

public class ShortData implements IData {
    private final ShortTag internal;

    public ShortData(short value) {
        this.internal = ShortTag.valueOf(value);
    }

    @Override
    public ShortTag getInternal() {
        return internal;
    }

    @Override
    public <T> T accept(DataVisitor<T> visitor) {
        return visitor.visitShort(this);
    }
}
