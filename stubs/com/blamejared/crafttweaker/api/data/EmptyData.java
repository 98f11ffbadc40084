// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.data.EmptyData: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.data;

import com.blamejared.crafttweaker.api.data.visitor.DataVisitor;

import net.minecraft.nbt.EndTag;

public final class EmptyData implements IData {
    public static final EmptyData INSTANCE = new EmptyData();

    private EmptyData() {
    }

    @Override
    public EndTag getInternal() {
        return EndTag.INSTANCE;
    }

    @Override
    public <T> T accept(DataVisitor<T> visitor) {
        return visitor.visitEmpty(this);
    }
}
