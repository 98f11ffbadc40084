// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.data.IData: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.data;

import com.blamejared.crafttweaker.api.data.visitor.DataVisitor;

import net.minecraft.nbt.Tag;

/** A script data value backed by the NBT tag it stands for. */
public interface IData {
    Tag getInternal();

    <T> T accept(DataVisitor<T> visitor);
}
