// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.zencode.scriptrun.ScriptRunConfiguration: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.zencode.scriptrun;

import net.minecraft.resources.ResourceLocation;

/** Which loader's scripts to run, for which load source, and how. */
public record ScriptRunConfiguration(String loader, ResourceLocation loadSource, RunKind runKind) {
    public enum RunKind {
        EXECUTE
    }
}
