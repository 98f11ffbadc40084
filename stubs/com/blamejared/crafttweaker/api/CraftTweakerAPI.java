// Stand-in for CraftTweaker's com.blamejared.crafttweaker.api.CraftTweakerAPI: only the members MMDLib calls, written from its callers.
package com.blamejared.crafttweaker.api;

import com.blamejared.crafttweaker.api.action.base.IAction;
import com.blamejared.crafttweaker.api.zencode.scriptrun.IScriptRunManager;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CraftTweaker's entry points. The script run manager and the accessible elements come from whoever hosts
 * the scripts (set here); the recipes actions add go to the recipe sink, each id once.
 */
public final class CraftTweakerAPI {
    private static final Logger LOGGER = getLogger("API");
    private static final Map<ResourceLocation, RecipeHolder<?>> RECIPES = new LinkedHashMap<>();
    private static Path scriptsDirectory = Path.of("scripts");
    private static IScriptRunManager scriptRunManager;
    private static IAccessibleElementsProvider accessibleElements;
    private static java.util.function.Consumer<RecipeHolder<?>> recipeSink = recipe -> { };

    private CraftTweakerAPI() {
    }

    public static Logger getLogger(String name) {
        return LogManager.getLogger("CraftTweaker-" + name);
    }

    public static Path getScriptsDirectory() {
        return scriptsDirectory;
    }

    public static void setScriptsDirectory(Path directory) {
        scriptsDirectory = directory;
    }

    public static IScriptRunManager getScriptRunManager() {
        if (scriptRunManager == null) {
            throw new IllegalStateException("No CraftTweaker script run manager is available");
        }
        return scriptRunManager;
    }

    public static void setScriptRunManager(IScriptRunManager manager) {
        scriptRunManager = manager;
    }

    public static IAccessibleElementsProvider getAccessibleElementsProvider() {
        if (accessibleElements == null) {
            throw new IllegalStateException("No CraftTweaker accessible elements are available");
        }
        return accessibleElements;
    }

    public static void setAccessibleElementsProvider(IAccessibleElementsProvider provider) {
        accessibleElements = provider;
    }

    /** Applies the action and logs it. */
    public static synchronized void apply(IAction action) {
        LOGGER.info(action.describe());
        action.apply();
    }

    public static synchronized void addRecipe(RecipeHolder<?> recipe) {
        if (RECIPES.putIfAbsent(recipe.id(), recipe) != null) {
            throw new IllegalArgumentException("A recipe with id " + recipe.id() + " was already added");
        }
        recipeSink.accept(recipe);
    }

    /** Where added recipes go: the host's recipe manager. */
    public static void setRecipeSink(java.util.function.Consumer<RecipeHolder<?>> sink) {
        recipeSink = sink;
    }
}
