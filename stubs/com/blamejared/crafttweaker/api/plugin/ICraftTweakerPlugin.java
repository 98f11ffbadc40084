// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.plugin.ICraftTweakerPlugin: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api.plugin;

/** A plugin CraftTweaker calls while it sets up; every step does nothing unless overridden. */
public interface ICraftTweakerPlugin {
    default void registerLoaders(ILoaderRegistrationHandler handler) {
    }

    default void registerModuleConfigurators(IScriptRunModuleConfiguratorRegistrationHandler handler) {
    }

    default void registerRecipeComponents(IRecipeComponentRegistrationHandler handler) {
    }

    default void registerRecipeHandlers(IRecipeHandlerRegistrationHandler handler) {
    }

    default void registerLoadSource(IScriptLoadSourceRegistrationHandler handler) {
    }
}
