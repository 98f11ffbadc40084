// Stand-in for JEI's own start (mezz.jei.library.startup.JeiStarter with its registrations, recipe manager, runtime and
// basic transfer handler): it finds the @JeiPlugin classes among the mods' classes, calls each plugin's registration steps
// in JEI's order storing what they register, lays out every recipe through its category (as JEI's index does), then calls
// onRuntimeAvailable with a runtime answering from what was registered. Drawing does nothing.
package mezz.jei.library.startup;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.builder.IIngredientAcceptor;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawableAnimated;
import mezz.jei.api.gui.drawable.IDrawableBuilder;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.gui.placement.IPlaceable;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.gui.widgets.ITextWidget;
import mezz.jei.api.gui.widgets.ITooltipArea;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeLookup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IIngredientListOverlay;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

public final class JeiStarter implements IJeiHelpers, IGuiHelper, IIngredientManager, IRecipeCategoryRegistration, IRecipeRegistration,
        IRecipeCatalystRegistration, IGuiHandlerRegistration, IRecipeTransferRegistration, IRecipeTransferHandlerHelper,
        IJeiRuntime, IRecipeManager, IRecipesGui, IIngredientListOverlay {
    private static JeiStarter current;

    public final List<IModPlugin> plugins = new ArrayList<>();
    public final Map<RecipeType<?>, IRecipeCategory<?>> categories = new LinkedHashMap<>();
    public final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    public final Map<RecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();
    public final Map<Object, Layout> layouts = new LinkedHashMap<>();
    public final Map<Class<?>, IGuiContainerHandler<?>> containerHandlers = new LinkedHashMap<>();
    public final Map<Class<?>, IGhostIngredientHandler<?>> ghostHandlers = new LinkedHashMap<>();
    public final List<IUniversalRecipeTransferHandler<?>> transferHandlers = new ArrayList<>();
    /** The category lists the recipes view was opened on, in order. */
    public final List<List<RecipeType<?>>> shown = new ArrayList<>();
    public boolean listDisplayed = true;

    private JeiStarter() {
    }

    /** The started JEI, or null before the client has joined a world with JEI loaded. */
    public static JeiStarter get() {
        return current;
    }

    /** Starts JEI on the mods' classes (each mod's class loader and class roots), as JEI does when the client joins a world. */
    public static JeiStarter start(List<Map.Entry<ClassLoader, List<Path>>> mods) {
        var jei = new JeiStarter();
        try {
            for (var mod : mods) for (Path root : mod.getValue()) try (var files = Files.walk(root)) {
                for (Path file : files.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                    // Plugins are found here by searching each class file's bytes for the
                    // annotation's descriptor text, in sorted path order, while JEI takes them
                    // from the mod loader's annotation scan.
                    if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Lmezz/jei/api/JeiPlugin;")) continue;
                    String name = root.relativize(file).toString().replace('\\', '/').replace('/', '.');
                    var type = Class.forName(name.substring(0, name.length() - ".class".length()), false, mod.getKey());
                    if (type.isAnnotationPresent(JeiPlugin.class) && IModPlugin.class.isAssignableFrom(type)) {
                        jei.plugins.add((IModPlugin) type.getConstructor().newInstance());
                    }
                }
            }
        } catch (Exception error) {
            throw new IllegalStateException("JEI cannot load its plugins: " + error, error);
        }
        jei.plugins.forEach(plugin -> plugin.registerCategories(jei));
        jei.plugins.forEach(plugin -> plugin.registerRecipeCatalysts(jei));
        jei.plugins.forEach(plugin -> plugin.registerRecipes(jei));
        jei.recipes.forEach((type, list) -> list.forEach(recipe -> jei.layouts.put(recipe, jei.layout(type, recipe))));
        jei.plugins.forEach(plugin -> plugin.registerRecipeTransferHandlers(jei));
        jei.plugins.forEach(plugin -> plugin.registerGuiHandlers(jei));
        current = jei;
        jei.plugins.forEach(plugin -> plugin.onRuntimeAvailable(jei));
        return jei;
    }

    /** Lays out one recipe through its category: its slots, invisible ingredients and extras; draws it once. */
    @SuppressWarnings("unchecked")
    public <T> Layout layout(RecipeType<T> type, Object recipe) {
        var category = (IRecipeCategory<T>) categories.get(type);
        var layout = new Layout();
        category.setRecipe(layout, (T) recipe, new IFocusGroup() { });
        category.createRecipeExtras(layout, (T) recipe, new IFocusGroup() { });
        // Drawing happens once, when the recipe is laid out, with an empty focus group, while JEI
        // draws a recipe on each frame it is shown.
        category.draw((T) recipe, layout, new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource()), 0, 0);
        return layout;
    }

    private static IDrawableAnimated drawable(int width, int height) {
        return new IDrawableAnimated() {
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public void draw(GuiGraphics graphics, int x, int y) { }
        };
    }

    // --- helpers ---
    @Override public IGuiHelper getGuiHelper() { return this; }
    @Override public IIngredientManager getIngredientManager() { return this; }

    @Override
    public IDrawableBuilder drawableBuilder(ResourceLocation texture, int u, int v, int width, int height) {
        return new IDrawableBuilder() {
            // The texture size, the animation ticks, the start direction and inversion are
            // ignored, and nothing is drawn, while JEI's drawables render and animate the texture
            // region.
            @Override public IDrawableBuilder setTextureSize(int w, int h) { return this; }
            @Override public IDrawableStatic build() { var d = drawable(width, height); return new IDrawableStatic() {
                @Override public int getWidth() { return d.getWidth(); }
                @Override public int getHeight() { return d.getHeight(); }
                @Override public void draw(GuiGraphics graphics, int x, int y) { } }; }
            @Override public IDrawableAnimated buildAnimated(int ticks, IDrawableAnimated.StartDirection start, boolean inverted) { return drawable(width, height); }
        };
    }

    /** Draws nothing; the tooltip is the ingredient's name. */
    @Override
    public <V> IIngredientRenderer<V> getIngredientRenderer(IIngredientType<V> type) {
        return new IIngredientRenderer<>() {
            @Override public void render(GuiGraphics graphics, V ingredient) { }
            @Override public List<Component> getTooltip(V ingredient, TooltipFlag flag) {
                // Only the ingredient's name is given, where JEI's renderers give the ingredient's
                // full tooltip.
                return List.of(ingredient instanceof ItemStack stack ? stack.getHoverName()
                        : ingredient instanceof FluidStack fluid ? fluid.getHoverName() : Component.literal(String.valueOf(ingredient)));
            }
        };
    }

    // --- registrations ---
    @Override public IJeiHelpers getJeiHelpers() { return this; }

    @Override
    public void addRecipeCategories(IRecipeCategory<?>... added) {
        for (var category : added) {
            if (categories.putIfAbsent(category.getRecipeType(), category) != null) {
                throw new IllegalArgumentException("Duplicate recipe category " + category.getRecipeType().getUid());
            }
        }
    }

    private <V> List<V> known(Map<RecipeType<?>, List<V>> map, RecipeType<?> type) {
        if (!categories.containsKey(type)) throw new IllegalArgumentException("No recipe category registered for " + type);
        return map.computeIfAbsent(type, ignored -> new ArrayList<>());
    }

    @Override
    public <T> void addRecipes(RecipeType<T> type, List<T> added) {
        known(recipes, type).addAll(added);
    }

    @Override
    public void addRecipeCatalyst(ItemStack catalyst, RecipeType<?>... types) {
        for (var type : types) known(catalysts, type).add(catalyst.copy());
    }

    @Override
    public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> screenClass, IGuiContainerHandler<T> handler) {
        containerHandlers.put(screenClass, handler);
    }

    @Override
    public <T extends Screen> void addGhostIngredientHandler(Class<T> screenClass, IGhostIngredientHandler<T> handler) {
        ghostHandlers.put(screenClass, handler);
    }

    @Override public IRecipeTransferHandlerHelper getTransferHelper() { return this; }
    @Override public void addUniversalRecipeTransferHandler(IUniversalRecipeTransferHandler<?> handler) { transferHandlers.add(handler); }

    // --- transfer ---
    /** A transfer refusal: internal ones have no message shown to the player. */
    public record TransferError(String message) implements IRecipeTransferError { }

    @Override public IRecipeTransferError createInternalError() { return new TransferError(""); }

    /**
     * JEI's basic handler: each item input slot of the laid-out recipe takes, from the info's inventory slots, a stack matching one
     * of the slot's items (at least as many as shown); missing ones refuse; with doTransfer the recipe slots are filled.
     */
    @Override
    public <C extends AbstractContainerMenu, R> IRecipeTransferHandler<C, R> createUnregisteredRecipeTransferHandler(IRecipeTransferInfo<C, R> info) {
        // Items are moved directly on the client, maxTransfer is ignored so only one recipe's
        // worth moves, and each input must be met by a single inventory stack, while JEI's basic
        // handler sends the move to the server and can fill up to a full stack of crafts.
        return (container, recipe, view, player, maxTransfer, doTransfer) -> {
            if (!info.canHandle(container, recipe) || !(view instanceof Layout layout)) return createInternalError();
            List<Slot> targets = info.getRecipeSlots(container, recipe), sources = info.getInventorySlots(container, recipe);
            var inputs = layout.slots.stream().filter(slot -> slot.role == RecipeIngredientRole.INPUT
                    && slot.ingredients.stream().anyMatch(ItemStack.class::isInstance)).toList();
            if (inputs.size() > targets.size()) return createInternalError();
            var left = new ArrayList<ItemStack>(sources.stream().map(slot -> slot.getItem().copy()).toList());
            var taken = new ArrayList<int[]>();
            for (var input : inputs) {
                int found = -1, count = 0;
                for (int i = 0; i < left.size() && found < 0; i++) for (Object choice : input.ingredients)
                    if (choice instanceof ItemStack stack && ItemStack.isSameItemSameComponents(stack, left.get(i)) && left.get(i).getCount() >= stack.getCount()) {
                        found = i; count = stack.getCount(); break;
                    }
                // The refusal carries only this translation key, while JEI's error for missing
                // items also marks the recipe slots that lack them.
                if (found < 0) return new TransferError("jei.tooltip.error.recipe.transfer.missing");
                left.get(found).shrink(count);
                taken.add(new int[] {found, count});
            }
            if (doTransfer) for (int i = 0; i < taken.size(); i++) {
                var moved = sources.get(taken.get(i)[0]).remove(taken.get(i)[1]);
                var rest = targets.get(i).safeInsert(moved);
                if (!rest.isEmpty()) player.getInventory().add(rest);
            }
            return null;
        };
    }

    // --- runtime ---
    @Override public IRecipeManager getRecipeManager() { return this; }
    @Override public IRecipesGui getRecipesGui() { return this; }
    @Override public IIngredientListOverlay getIngredientListOverlay() { return this; }
    /**
     * This is a plain field, true unless set, rather than the state of a shown ingredient list.
     */
    @Override public boolean isListDisplayed() { return listDisplayed; }
    /**
     * The requested category types are only recorded, while JEI opens its recipes screen on them.
     */
    @Override public void showTypes(List<RecipeType<?>> types) { shown.add(List.copyOf(types)); }

    @Override
    public Optional<RecipeType<?>> getRecipeType(ResourceLocation uid) {
        return categories.keySet().stream().filter(type -> type.getUid().equals(uid)).findFirst();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <R> IRecipeLookup<R> createRecipeLookup(RecipeType<R> type) {
        // Every registered recipe of the type is returned, without the focus and hidden-recipe
        // filtering that JEI's lookup applies.
        return () -> recipes.getOrDefault(type, List.of()).stream().map(recipe -> (R) recipe);
    }

    /** One laid-out recipe: its slots, the ingredients no slot shows, its texts, arrow and tooltip areas. */
    public static final class Layout implements IRecipeLayoutBuilder, IRecipeExtrasBuilder, IRecipeSlotsView {
        public final List<RecipeSlot> slots = new ArrayList<>();
        public final Map<RecipeIngredientRole, RecipeSlot> invisible = new LinkedHashMap<>();
        public final List<Text> texts = new ArrayList<>();
        public final List<Area> areas = new ArrayList<>();
        public final Arrow arrow = new Arrow();

        public List<RecipeSlot> slots(RecipeIngredientRole role) { return slots.stream().filter(slot -> slot.role == role).toList(); }

        @Override
        public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) {
            var slot = new RecipeSlot(role, x, y);
            slots.add(slot);
            return slot;
        }

        @Override
        public IIngredientAcceptor<?> addInvisibleIngredients(RecipeIngredientRole role) {
            return invisible.computeIfAbsent(role, r -> new RecipeSlot(r, -1, -1));
        }

        @Override
        public ITextWidget addText(FormattedText text, int maxWidth, int maxHeight) {
            var widget = new Text(text.getString(), maxWidth, maxHeight);
            texts.add(widget);
            return widget;
        }

        @Override
        public IPlaceable<?> addRecipeArrowWidget() {
            return arrow;
        }

        @Override
        public ITooltipArea addTooltipArea(int x, int y, int width, int height) {
            var area = new Area(x, y, width, height, new ArrayList<>());
            areas.add(area);
            return area;
        }
    }

    public static final class Arrow implements IPlaceable<Arrow> {
        public int x = -1, y = -1;
        @Override public Arrow setPosition(int x, int y) { this.x = x; this.y = y; return this; }
    }

    public record Area(int x, int y, int width, int height, List<Component> lines) implements ITooltipArea {
        @Override public ITooltipArea setTooltip(List<Component> added) { lines.addAll(added); return this; }
    }

    public static final class Text implements ITextWidget {
        public final String text;
        public final int maxWidth, maxHeight;
        public int x, y, color;

        Text(String text, int maxWidth, int maxHeight) { this.text = text; this.maxWidth = maxWidth; this.maxHeight = maxHeight; }
        @Override public ITextWidget setPosition(int x, int y) { this.x = x; this.y = y; return this; }
        @Override public ITextWidget setColor(int color) { this.color = color; return this; }
    }

    /** A recipe slot: role, position, the ingredients it cycles through, and how it is drawn and described. */
    public static final class RecipeSlot implements IRecipeSlotBuilder, IRecipeSlotView {
        public final RecipeIngredientRole role;
        public final int x, y;
        public final List<Object> ingredients = new ArrayList<>();
        public final Map<IIngredientType<?>, IIngredientRenderer<?>> renderers = new LinkedHashMap<>();
        public final List<IRecipeSlotRichTooltipCallback> tooltips = new ArrayList<>();
        public String name;
        public boolean background;
        public long fluidCapacity;

        RecipeSlot(RecipeIngredientRole role, int x, int y) { this.role = role; this.x = x; this.y = y; }

        /** The tooltip lines the slot's callbacks add. */
        public List<String> tooltip() {
            var lines = new ArrayList<String>();
            tooltips.forEach(callback -> callback.onRichTooltip(this, line -> lines.add(line.getString())));
            return lines;
        }

        @Override public <I> IRecipeSlotBuilder addIngredient(IIngredientType<I> type, I ingredient) { ingredients.add(ingredient); return this; }
        @Override public IRecipeSlotBuilder addIngredients(Ingredient ingredient) { return addItemStacks(Arrays.asList(ingredient.getItems())); }
        @Override public IRecipeSlotBuilder addItemStack(ItemStack stack) { ingredients.add(stack); return this; }
        @Override public IRecipeSlotBuilder addItemStacks(List<ItemStack> stacks) { ingredients.addAll(stacks); return this; }
        @Override public IRecipeSlotBuilder addFluidStack(Fluid fluid, long amount) { return addIngredient(NeoForgeTypes.FLUID_STACK, new FluidStack(fluid, (int) amount)); }
        @Override public IRecipeSlotBuilder addFluidStack(Fluid fluid, long amount, DataComponentPatch components) {
            return addIngredient(NeoForgeTypes.FLUID_STACK, new FluidStack(BuiltInRegistries.FLUID.wrapAsHolder(fluid), (int) amount, components));
        }
        @Override public IRecipeSlotBuilder setSlotName(String name) { this.name = name; return this; }
        @Override public IRecipeSlotBuilder setStandardSlotBackground() { background = true; return this; }
        @Override public <T> IRecipeSlotBuilder setCustomRenderer(IIngredientType<T> type, IIngredientRenderer<T> renderer) { renderers.put(type, renderer); return this; }
        /**
         * Only the capacity is kept; showCapacity and the width and height are ignored.
         */
        @Override public IRecipeSlotBuilder setFluidRenderer(long capacity, boolean showCapacity, int width, int height) { fluidCapacity = capacity; return this; }
        @Override public IRecipeSlotBuilder addRichTooltipCallback(IRecipeSlotRichTooltipCallback callback) { tooltips.add(callback); return this; }
    }
}
