// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.plugin.IScriptLoadSourceRegistrationHandler: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.plugin;

import net.minecraft.resources.ResourceLocation;

public interface IScriptLoadSourceRegistrationHandler {
    void registerLoadSource(ResourceLocation id);
}
