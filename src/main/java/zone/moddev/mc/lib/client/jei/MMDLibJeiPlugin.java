/*
 * JEI plugin entry point, found by JEI through its annotation. It adds the crushing category and
 * one category for each MachineRecipeType in the recipe type registry, then fills them with
 * recipes from the client level's recipe manager. Catalysts are machine items for their processing
 * types and items bound to crackhammer events for crushing. GUI handlers, transfer handlers and
 * runtime availability are forwarded to MachineJei. When no client level is loaded, the crushing
 * category gets an empty list and no machine recipes are added.
 */
package zone.moddev.mc.lib.client.jei;

import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.MMDLib;
import zone.moddev.mc.lib.api.MaterialEventTypes;
import zone.moddev.mc.lib.common.recipes.CrushingRecipe;
import zone.moddev.mc.lib.common.runtime.CrackhammerEvents;
import zone.moddev.mc.lib.common.runtime.ItemEventBridge;
import zone.moddev.mc.lib.common.types.MMDMaterial;
import zone.moddev.mc.lib.machine.neoforge.MachineContent;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeType;

@JeiPlugin
public final class MMDLibJeiPlugin implements IModPlugin {
    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        MachineJei.gui(registration);
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        MachineJei.transfer(registration);
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        // The runtime is forwarded on availability, and MachineJei is told again when it becomes
        // unavailable.
        MachineJei.runtime(runtime);
    }

    @Override
    public void onRuntimeUnavailable() {
        MachineJei.unavailable();
    }

    @Override
    public ResourceLocation getPluginUid() {
        // JEI identifies this plugin by this id.
        return ResourceLocation.parse("mmdlib:jei");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(new CrushingCategory(registration.getJeiHelpers().getGuiHelper()));
        // The level can be null at this point. Machine categories are then still created, but are
        // given an empty list of shown recipes.
        ClientLevel level = Minecraft.getInstance().level;
        for (MachineRecipeType type : machineRecipeTypes()) {
            registration.addRecipeCategories(MachineRecipeCategory.create(
                    type,
                    level == null ? List.of() : MachineRecipeCategory.shown(type.recipes(level.getRecipeManager())),
                    registration.getJeiHelpers()
            ));
        }
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        ClientLevel level = Minecraft.getInstance().level;
        // Crushing recipes are added before the level check, with an empty list when no level
        // exists. Machine recipes are skipped entirely without a level.
        registration.addRecipes(CrushingCategory.TYPE, level == null ? List.of() :
                level.getRecipeManager().getAllRecipesFor(CrushingRecipe.TYPE.get()));
        if (level == null) {
            return;
        }
        for (MachineRecipeType type : machineRecipeTypes()) {
            registration.addRecipes(
                    MachineRecipeCategory.recipeType(type),
                    MachineRecipeCategory.shown(type.recipes(level.getRecipeManager()))
            );
        }
    }

    /**
     * Scans the recipe type registry for MachineRecipeType instances. Both category and recipe
     * registration call this, and both get the same registry order.
     */
    private static List<MachineRecipeType> machineRecipeTypes() {
        return BuiltInRegistries.RECIPE_TYPE.stream()
                .filter(MachineRecipeType.class::isInstance)
                .map(MachineRecipeType.class::cast)
                .toList();
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Each machine's item is looked up under the same id as its definition. That item becomes
        // a catalyst for the category of every processing type the machine lists.
        MachineContent.definitions().forEach((id, machine) -> {
            machine.processingTypes().forEach(type -> registration.addRecipeCatalyst(
                    new ItemStack(BuiltInRegistries.ITEM.get(id)),
                    MachineRecipeCategory.recipeType(MachineContent.recipeType(type.id()))
            ));
        });

        Map<ResourceLocation, MMDMaterial> materials = MMDLib.itemMaterials();
        MMDLib.itemDefinitions().forEach((id, definition) -> {
            MMDMaterial material = materials.get(id);
            // An item counts as a crackhammer when its tool right-click event is bound to CRUSH or
            // its harvest event is bound to HARVEST. material is null when the item has no entry
            // in itemMaterials.
            boolean crackhammer = CrackhammerEvents.CRUSH.equals(ItemEventBridge.binding(
                    definition.events(), material, MaterialEventTypes.TOOL_RIGHT_CLICK.name()))
                    || CrackhammerEvents.HARVEST.equals(ItemEventBridge.binding(
                    definition.events(), material, MaterialEventTypes.TOOL_HARVEST.name()));
            if (crackhammer) {
                // Ids with no registered item are skipped rather than added as catalysts.
                BuiltInRegistries.ITEM.getOptional(id)
                        .ifPresent(item -> registration.addRecipeCatalysts(CrushingCategory.TYPE, item));
            }
        });
    }
}
