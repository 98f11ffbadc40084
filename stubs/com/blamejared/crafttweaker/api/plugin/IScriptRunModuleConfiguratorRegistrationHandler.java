// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.plugin.IScriptRunModuleConfiguratorRegistrationHandler: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.plugin;

import com.blamejared.crafttweaker.api.zencode.scriptrun.IScriptRunModuleConfigurator;

public interface IScriptRunModuleConfiguratorRegistrationHandler {
    void registerConfigurator(String loader, IScriptRunModuleConfigurator configurator);
}
