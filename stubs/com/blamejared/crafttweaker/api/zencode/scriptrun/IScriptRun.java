// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.zencode.scriptrun.IScriptRun: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.zencode.scriptrun;

public interface IScriptRun {
    void execute() throws Throwable;
}
