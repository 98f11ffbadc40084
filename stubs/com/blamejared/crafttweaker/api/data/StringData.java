// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.data.StringData: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.data;

import com.blamejared.crafttweaker.api.data.visitor.DataVisitor;

import net.minecraft.nbt.StringTag;

public class StringData implements IData {
    private final StringTag internal;

    public StringData(String value) {
        this.internal = StringTag.valueOf(value);
    }

    @Override
    public StringTag getInternal() {
        return internal;
    }

    @Override
    public <T> T accept(DataVisitor<T> visitor) {
        return visitor.visitString(this);
    }
}
