/*
 * Connects machine screens to JEI recipe viewing, clickable areas, ghost ingredient drops and
 * recipe transfer. runtime(...) stores the JEI runtime and installs three MachineScreen hooks that
 * resolve an element's listed JEI category ids into recipe types, while unavailable() swaps in
 * hooks that do nothing. gui() registers exclusion areas, clickable category areas and drop
 * targets for MachineScreen, and transfer() registers one handler for MachineMenu. When a recipe
 * is transferred, the handler finds which listed category holds it, then either selects a ghost
 * slot via a server packet or hands off to JEI's own slot-based transfer. The shared static
 * runtime is checked before most of these callbacks touch JEI.
 */
package zone.moddev.mc.lib.client.jei;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IGuiClickableArea;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.network.PacketDistributor;

import zone.moddev.mc.lib.MMDLib;
import zone.moddev.mc.lib.api.capabilities.ItemInventories;
import zone.moddev.mc.lib.gui.client.IngredientDropHandler;
import zone.moddev.mc.lib.gui.client.IngredientDrops;
import zone.moddev.mc.lib.gui.client.IngredientType;
import zone.moddev.mc.lib.gui.client.MachineScreen;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;
import zone.moddev.mc.lib.gui.runtime.MachineMenu;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.gui.runtime.ScreenNetwork;
import zone.moddev.mc.lib.gui.runtime.ScreenRuntime;
import zone.moddev.mc.lib.machine.ingredient.MachineIngredient;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeEntry;

final class MachineJei
{
    /**
     * Null until runtime(...) is called and again after unavailable(); lookups, drop acceptance
     * and transfers refuse to act while it is null.
     */
    private static IJeiRuntime runtime;
    /**
     * Keys of the form source + ':' + id, so each unknown category is warned about once per screen
     * source for the life of the process; e.g. source "a" with id "m:x" gives "a:m:x".
     */
    private static final Set<String> UNKNOWN = new HashSet<>();

    private static Rect2i rect(Rect rectangle)
    {
        return new Rect2i(rectangle.x(), rectangle.y(), rectangle.width(), rectangle.height());
    }

    static void runtime(IJeiRuntime value)
    {
        runtime = value;
        // Read on every call rather than captured, so the inset follows the ingredient list being
        // shown or hidden: 28 while it is displayed, otherwise 4.
        MachineScreen.drawerBottomInset = () -> runtime != null && runtime.getIngredientListOverlay().isListDisplayed() ? 28 : 4;
        // Returns false when no listed category resolves, so the screen knows nothing was opened.
        MachineScreen.recipes = (screen, element) -> {
            List<RecipeType<?>> types = types(screen, element);
            if (types.isEmpty())
                return false;
            runtime.getRecipesGui().showTypes(types);
            return true;
        };
        // The recipe hint appears only when at least one listed category resolves at this moment.
        MachineScreen.recipeTooltip = (screen, element) -> !types(screen, element).isEmpty();
    }

    /**
     * Restores inert hooks with the same 4 inset used when the list is hidden.
     */
    static void unavailable()
    {
        runtime = null;
        MachineScreen.drawerBottomInset = () -> 4;
        MachineScreen.recipes = (screen, element) -> false;
        MachineScreen.recipeTooltip = (screen, element) -> false;
    }

    /**
     * Resolves the element's category ids in their listed order, dropping any JEI does not know;
     * empty when there is no runtime.
     */
    private static List<RecipeType<?>> types(MachineScreen screen, Element element)
    {
        if (runtime == null)
            return List.of();
        List<RecipeType<?>> result = new ArrayList<>();
        for (ResourceLocation id : element.common().jeiRecipes())
        {
            Optional<RecipeType<?>> type = runtime.getRecipeManager().getRecipeType(id);
            // A missing category is skipped rather than failing, so one bad id does not hide the
            // valid ones.
            if (type.isPresent())
                result.add(type.get());
            else if (UNKNOWN.add(screen.getMenu().bound.screen().source() + ':' + id))
                MMDLib.LOGGER.warn(
                    "Unknown JEI category {} in {}",
                    id,
                    screen.getMenu().bound.screen().source());
        }
        return result;
    }

    /**
     * Delegates area and click to JEI's basic area but puts the element's own tooltip lines before
     * JEI's; x and y are the mouse position captured when the areas were requested.
     */
    private static IGuiClickableArea clickable(IGuiClickableArea basic, MachineScreen screen, Element element, int x, int y)
    {
        return new IGuiClickableArea() {
            @Override
            public Rect2i getArea()
            {
                return basic.getArea();
            }

            @Override
            public void onClick(IFocusFactory factory, IRecipesGui gui)
            {
                basic.onClick(factory, gui);
            }

            @Override
            public void getTooltip(ITooltipBuilder tooltip)
            {
                screen.tooltipLines(element, x, y).forEach(tooltip::add);
                basic.getTooltip(tooltip);
            }
        };
    }

    static void gui(IGuiHandlerRegistration registration)
    {
        registration.addGuiContainerHandler(MachineScreen.class, new IGuiContainerHandler<>() {
            @Override
            public List<Rect2i> getGuiExtraAreas(MachineScreen screen)
            {
                // Screen exclusions are converted so JEI keeps its overlays out of those regions.
                return screen.exclusions().stream().map(MachineJei::rect).toList();
            }

            @Override
            public Collection<IGuiClickableArea> getGuiClickableAreas(MachineScreen screen, double x, double y)
            {
                List<IGuiClickableArea> result = new ArrayList<>();
                for (Element element : screen.getMenu().elements)
                {
                    // Hidden elements and elements with no categories are skipped before lookup,
                    // so they never trigger an unknown-category warning here.
                    if (!screen.visible(element) || element.common().jeiRecipes().isEmpty())
                        continue;
                    List<RecipeType<?>> types = MachineJei.types(screen, element);
                    Rect bounds = screen.layout.bounds(element);
                    // An element becomes clickable only if a category resolves, using its current
                    // layout bounds for the area.
                    if (!types.isEmpty())
                        result.add(clickable(
                            IGuiClickableArea.createBasic(bounds.x(), bounds.y(), bounds.width(), bounds.height(), types.toArray(RecipeType[]::new)),
                            screen,
                            element,
                            (int) x,
                            (int) y));
                }
                return result;
            }
        });
        registration.addGhostIngredientHandler(MachineScreen.class, new IGhostIngredientHandler<>() {
            @Override
            public <I> List<Target<I>> getTargetsTyped(MachineScreen screen, ITypedIngredient<I> ingredient, boolean doStart)
            {
                // Ingredient kinds with no matching IngredientType get no drop targets.
                IngredientType<I> type = JeiIngredientTypes.GLOBAL
                    .find(ingredient.getType())
                    .orElse(null);
                if (type == null)
                    return List.of();
                List<Target<I>> result = new ArrayList<>();
                for (IngredientDropHandler.Target<I> target : IngredientDrops.targets(
                    screen.presentation(),
                    screen.getMenu().elements,
                    type,
                    ingredient.getIngredient()))
                    result.add(new Target<>() {
                        @Override
                        public Rect2i getArea()
                        {
                            return MachineJei.rect(target.bounds());
                        }

                        @Override
                        public void accept(I value)
                        {
                            // The drop can land after JEI has gone or the screen was replaced, so
                            // it is applied only if JEI is still present and this same screen is
                            // still open; the boolean from test is ignored.
                            if (runtime != null && Minecraft.getInstance().screen == screen)
                                target.accept().test(value);
                        }
                    });
                return result;
            }

            // No per-drag state is kept, so nothing needs clearing.
            @Override
            public void onComplete()
            {}
        });
    }

    static void transfer(IRecipeTransferRegistration registration)
    {
        IRecipeTransferHandlerHelper helper = registration.getTransferHelper();
        registration.addUniversalRecipeTransferHandler(new IUniversalRecipeTransferHandler<MachineMenu>() {
            @Override
            public Class<MachineMenu> getContainerClass()
            {
                return MachineMenu.class;
            }

            @Override
            public Optional<MenuType<MachineMenu>> getMenuType()
            {
                return Optional.of(ScreenRuntime.MENUS.get());
            }

            @Override
            public IRecipeTransferError transferRecipe(
                MachineMenu menu,
                Object recipe,
                IRecipeSlotsView view,
                Player player,
                boolean maxTransfer,
                boolean doTransfer)
            {
                // Fails when JEI is absent or the block entity cannot report recipe slot
                // addresses.
                if (runtime == null || !(menu.blockEntity instanceof ScreenHost host))
                    return helper.createInternalError();
                // Every category named by any element, deduplicated while keeping first-seen
                // order.
                List<ResourceLocation> categories = menu
                    .elements
                    .stream()
                    .flatMap(entry -> entry.common().jeiRecipes().stream())
                    .distinct()
                    .toList();
                for (ResourceLocation id : categories)
                {
                    Optional<RecipeType<?>> type = runtime.getRecipeManager().getRecipeType(id);
                    // Searches each category's full recipe list by equality; the first category
                    // containing the recipe decides how it is handled.
                    if (type.isPresent() && runtime.getRecipeManager().createRecipeLookup(type.get()).get().anyMatch(recipe::equals))
                    {
                        // A category with no recipe item addresses on the host is treated as a
                        // ghost selection instead of moving items.
                        if (host.screenRecipeItems(id).isEmpty())
                            return selectGhost(helper, menu, recipe, doTransfer);
                        return delegate(type.get(), helper, menu, recipe, view, player, maxTransfer, doTransfer);
                    }
                }
                // The recipe is in none of the menu's categories.
                return helper.createInternalError();
            }
        });
    }

    /**
     * Works only for a machine recipe with exactly one item input across all input groups;
     * non-item inputs are ignored, and a second item input fails. For example, inputs {"in": [one
     * item part]} target slot 0 of inventory "in".
     */
    private static IRecipeTransferError selectGhost(IRecipeTransferHandlerHelper helper, MachineMenu menu, Object recipe, boolean doTransfer)
    {
        if (!(recipe instanceof RecipeHolder<?> holder) || !(holder.value() instanceof MachineRecipeEntry entry))
            return helper.createInternalError();
        SlotElement target = null;
        ItemStack sample = ItemStack.EMPTY;
        for (Map.Entry<String, List<MachineIngredient>> group : entry.recipe().inputs().entrySet())
            for (MachineIngredient ingredient : group.getValue())
                if (ingredient instanceof MachineIngredient.ItemPart item)
                {
                    if (target != null)
                        return helper.createInternalError();
                    // Only slot 0 of the group's inventory is considered.
                    int index = menu.menuSlot(new ItemInventories.Address(group.getKey(), 0));
                    SlotElement slot = menu.slotElement(index);
                    // The slot must be a visible ghost slot with a selection action and no action
                    // already pending.
                    if (slot == null || !slot.ghost() || !menu.visible(slot) || slot.selectionAction().isEmpty()
                        || menu.elementPending(slot))
                        return helper.createInternalError();
                    ItemStack[] choices = item.items().getItems();
                    if (choices.length == 0)
                        return helper.createInternalError();
                    // The first listed choice, reduced to one item, stands for the whole
                    // ingredient.
                    sample = choices[0].copyWithCount(1);
                    if (!slot.acceptsSelection(0, sample))
                        return helper.createInternalError();
                    target = slot;
                }
        if (target == null)
            return helper.createInternalError();
        // When JEI only asks whether transfer is possible, all checks have run and no packet is
        // sent.
        if (doTransfer)
        {
            Optional<ScreenNetwork.Widget> packet = menu.prepareElementAction(
                target,
                target.selectionAction().orElseThrow(),
                target.selection(0, sample));
            if (packet.isEmpty())
                return helper.createInternalError();
            PacketDistributor.sendToServer(packet.get());
        }
        // Null tells JEI the transfer is possible or done.
        return null;
    }

    private static <R> IRecipeTransferError delegate(
        RecipeType<R> type,
        IRecipeTransferHandlerHelper helper,
        MachineMenu menu,
        Object recipe,
        IRecipeSlotsView view,
        Player player,
        boolean maxTransfer,
        boolean doTransfer)
    {
        // Describes this category to JEI's standard handler so it can move items from player slots
        // into the slots the host declares for the category.
        IRecipeTransferInfo<MachineMenu, R> info = new IRecipeTransferInfo<>() {
            @Override
            public Class<MachineMenu> getContainerClass()
            {
                return MachineMenu.class;
            }

            @Override
            public Optional<MenuType<MachineMenu>> getMenuType()
            {
                return Optional.of(ScreenRuntime.MENUS.get());
            }

            @Override
            public RecipeType<R> getRecipeType()
            {
                return type;
            }

            @Override
            public boolean canHandle(MachineMenu menu, R recipe)
            {
                // Handled only when every declared address maps to a usable slot.
                return !getRecipeSlots(menu, recipe).isEmpty();
            }

            @Override
            public List<Slot> getRecipeSlots(MachineMenu menu, R recipe)
            {
                if (!(menu.blockEntity instanceof ScreenHost host))
                    return List.of();
                List<Slot> result = new ArrayList<>();
                // All-or-nothing: one address that maps to no slot element, a ghost slot, a hidden
                // slot or an index outside menu.slots empties the whole list.
                for (ItemInventories.Address address : host.screenRecipeItems(type.getUid()))
                {
                    int menuIndex = menu.menuSlot(address);
                    SlotElement slot = menu.slotElement(menuIndex);
                    if (slot != null
                        && !slot.ghost()
                        && menu.visible(slot)
                        && menuIndex >= 0
                        && menuIndex < menu.slots.size())
                        result.add(menu.slots.get(menuIndex));
                    else
                        return List.of();
                }
                return result;
            }

            // Uses the player from the outer transferRecipe call, and skips inactive slots so
            // disabled ones are never used as a source.
            @Override
            public List<Slot> getInventorySlots(MachineMenu menu, R recipe)
            {
                // player's main inventory and hotbar only
                return menu.slots
                    .stream()
                    .filter(slot -> slot.container == player.getInventory() && slot.getContainerSlot() < 36
                        && slot.isActive())
                    .toList();
            }
        };
        // The cast cannot fail for the matched recipe, since it came from this type's own recipe
        // lookup.
        return helper
            .createUnregisteredRecipeTransferHandler(info)
            .transferRecipe(menu, type.getRecipeClass().cast(recipe), view, player, maxTransfer, doTransfer);
    }
}
