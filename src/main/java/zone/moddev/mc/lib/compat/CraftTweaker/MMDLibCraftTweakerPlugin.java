/*
 * Hooks the mod into CraftTweaker through one annotated plugin whose callbacks CraftTweaker
 * invokes during setup. It adds an `mmdlib` loader linked to the `crafttweaker` loader and gives
 * that loader the default module configuration. It also registers the two machine recipe
 * components, the handler that dumps, decomposes and recomposes machine recipes, and the script
 * load source from ScriptDefinitions.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.plugin.CraftTweakerPlugin;
import com.blamejared.crafttweaker.api.plugin.ICraftTweakerPlugin;
import com.blamejared.crafttweaker.api.plugin.ILoaderRegistrationHandler;
import com.blamejared.crafttweaker.api.plugin.IRecipeComponentRegistrationHandler;
import com.blamejared.crafttweaker.api.plugin.IRecipeHandlerRegistrationHandler;
import com.blamejared.crafttweaker.api.plugin.IScriptLoadSourceRegistrationHandler;
import com.blamejared.crafttweaker.api.plugin.IScriptRunModuleConfiguratorRegistrationHandler;
import com.blamejared.crafttweaker.api.zencode.scriptrun.IScriptRunModuleConfigurator;

import zone.moddev.mc.lib.machine.recipe.MachineRecipeEntry;

@CraftTweakerPlugin("mmdlib:main")
public final class MMDLibCraftTweakerPlugin implements ICraftTweakerPlugin {
    @Override
    public void registerLoaders(final ILoaderRegistrationHandler handler) {
        // The `mmdlib` id here is the same one configured below, and the array lists
        // `crafttweaker` as a loader it is linked with.
        handler.registerLoader("mmdlib", new String[] {"crafttweaker"});
    }

    @Override
    public void registerModuleConfigurators(final IScriptRunModuleConfiguratorRegistrationHandler handler) {
        handler.registerConfigurator("mmdlib", IScriptRunModuleConfigurator.createDefault("crafttweaker"));
    }

    @Override
    public void registerRecipeComponents(final IRecipeComponentRegistrationHandler handler) {
        // Both components are registered so that decompose can attach the layout and energy lists
        // that recompose reads back.
        handler.registerRecipeComponent(MachineRecipeComponents.LAYOUT);
        handler.registerRecipeComponent(MachineRecipeComponents.ENERGY);
    }

    @Override
    public void registerRecipeHandlers(final IRecipeHandlerRegistrationHandler handler) {
        handler.registerRecipeHandler(MachineRecipeEntry.class, new MachineRecipeHandler());
    }

    @Override
    public void registerLoadSource(final IScriptLoadSourceRegistrationHandler handler) {
        handler.registerLoadSource(ScriptDefinitions.LOAD_SOURCE);
    }
}
