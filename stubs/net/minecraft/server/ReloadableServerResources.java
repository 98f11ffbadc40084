// Stand-in for Minecraft's net.minecraft.server.ReloadableServerResources: only the members MMDLib calls, written from its callers.
package net.minecraft.server;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.neoforge.common.conditions.ICondition;

/** The server data loaded by one reload. */
public class ReloadableServerResources {
    private final RecipeManager recipeManager;
    private final HolderLookup.Provider registryLookup;
    private final ICondition.IContext conditionContext;

    public ReloadableServerResources(RecipeManager recipeManager, HolderLookup.Provider registryLookup, ICondition.IContext conditionContext) {
        this.recipeManager = recipeManager;
        this.registryLookup = registryLookup;
        this.conditionContext = conditionContext;
    }

    public RecipeManager getRecipeManager() { return recipeManager; }
    public HolderLookup.Provider getRegistryLookup() { return registryLookup; }
    public ICondition.IContext getConditionContext() { return conditionContext; }
}
