// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.plugin.ILoaderRegistrationHandler: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.plugin;

public interface ILoaderRegistrationHandler {
    void registerLoader(String name, String... connectedLoaders);
}
