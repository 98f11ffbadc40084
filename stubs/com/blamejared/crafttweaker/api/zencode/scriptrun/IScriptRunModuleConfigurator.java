// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.zencode.scriptrun.IScriptRunModuleConfigurator: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.zencode.scriptrun;

import java.util.List;

/** The script modules a loader's runs see. */
public interface IScriptRunModuleConfigurator {
    List<String> rootModules();

    static IScriptRunModuleConfigurator createDefault(String... rootModules) {
        List<String> modules = List.of(rootModules);
        return () -> modules;
    }
}
