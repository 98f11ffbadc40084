// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.zencode.scriptrun.IScriptRunManager: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.zencode.scriptrun;

/** Creates script runs; implemented by whoever runs the scripts. */
public interface IScriptRunManager {
    IScriptRun createScriptRun(ScriptRunConfiguration configuration);
}
