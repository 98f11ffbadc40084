/*
 * Builds a JEI category for one machine recipe type. `create` sizes it by merging the slot counts
 * of every recipe and widening it to fit the longest details line. `shown` drops recipes whose
 * item or fluid inputs resolve to nothing. `setRecipe` places ghost, input and output slots, and
 * `createRecipeExtras` adds the separator, the arrow and the energy and time text. The merged
 * layout fixes where each region starts, while each recipe's own counts decide how its slots wrap
 * and centre vertically. Energy inputs never get a slot; measuring and placing both skip them, so
 * slot counts and slot indices agree.
 */
package zone.moddev.mc.lib.client.jei;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;
import mezz.jei.api.runtime.IIngredientManager;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.material.Fluid;

import zone.moddev.mc.lib.machine.definition.MachineDefinition;
import zone.moddev.mc.lib.machine.ingredient.MachineIngredient;
import zone.moddev.mc.lib.machine.neoforge.MachineContent;
import zone.moddev.mc.lib.machine.recipe.MachineProduct;
import zone.moddev.mc.lib.machine.recipe.MachineRecipe;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeEntry;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeType;

public final class MachineRecipeCategory extends AbstractRecipeCategory<RecipeHolder<MachineRecipeEntry>> {
    /**
     * Slot cell size in pixels; it must equal `MachineRecipeLayout.CELL`, because region offsets
     * come from there and slot positions from here.
     */
    private static final int CELL = 18;
    private static final int TEXT = 10;
    private static final int TEXT_COLOR = 0xFF808080;

    /**
     * The merge over all recipes of the type: every recipe uses its x offsets, so regions line up
     * from recipe to recipe even when a recipe leaves one empty.
     */
    private final MachineRecipeLayout layout;
    private final int rows;
    /**
     * Group names whose item parts are drawn as render-only samples instead of inputs.
     */
    private final Set<String> ghostInputs;
    private final IIngredientManager ingredients;
    /**
     * Wraps the standard item renderer so ghost item slots draw differently from real inputs.
     */
    private final IIngredientRenderer<ItemStack> ghostItems;

    private MachineRecipeCategory(
            MachineRecipeType type, int width, MachineRecipeLayout layout,
            Set<String> ghostInputs, IJeiHelpers helpers
    ) {
        // The title key is "jei.<namespace>.<path>", falling back to the raw id. The height is the
        // slot rows plus one text line, e.g. 2 rows give 2*18+10 = 46.
        super(recipeType(type), Component.translatableWithFallback(
                "jei." + type.id().getNamespace() + "." + type.id().getPath(),
                type.id().toString()
        ), null, width, layout.rows() * CELL + TEXT);
        this.layout = layout;
        this.rows = layout.rows();
        this.ghostInputs = ghostInputs;
        this.ingredients = helpers.getIngredientManager();
        this.ghostItems = JeiGhostRenderer.items(
                ingredients.getIngredientRenderer(VanillaTypes.ITEM_STACK)
        );
    }

    public static RecipeType<RecipeHolder<MachineRecipeEntry>> recipeType(MachineRecipeType type) {
        return RecipeType.createRecipeHolderType(type.id());
    }

    /**
     * Keeps only recipes whose every item and fluid input resolves to at least one item or fluid;
     * energy inputs always count as shown.
     */
    static List<RecipeHolder<MachineRecipeEntry>> shown(Collection<RecipeHolder<MachineRecipeEntry>> recipes) {
        // A recipe with no inputs passes, because `allMatch` over an empty stream is true.
        return recipes.stream()
                .filter(holder -> holder.value().recipe().inputs().values().stream()
                        .flatMap(List::stream)
                        .allMatch(MachineRecipeCategory::visible))
                .toList();
    }

    private static boolean visible(MachineIngredient input) {
        return switch (input) {
            case MachineIngredient.ItemPart item -> !item.items().hasNoItems();
            case MachineIngredient.FluidPart fluid -> fluid.fluids().size() > 0;
            case MachineIngredient.EnergyPart ignored -> true;
        };
    }

    /**
     * One category per {@link MachineRecipeType id}. The slot layout is a join over every recipe of
     * the type, so it shapes the same whatever order the recipes are listed in.
     */
    static MachineRecipeCategory create(MachineRecipeType type, Collection<RecipeHolder<MachineRecipeEntry>> recipes, IJeiHelpers helpers) {
        // Ghost groups are gathered from every registered machine definition that names this type
        // id.
        Set<String> ghosts = MachineDefinition.ghostInputsFor(MachineContent.definitions().values(), type.id());

        // With no recipes the layout stays (0,0,0), which still gives one row and a layout width
        // of 32 (0 + 4 + 24 + 4 + 0).
        int width = 1;
        MachineRecipeLayout layout = new MachineRecipeLayout(0, 0, 0);
        for (RecipeHolder<MachineRecipeEntry> holder : recipes) {
            MachineRecipe recipe = holder.value().recipe();
            layout = layout.merge(layout(recipe, ghosts));
            // Measured with the client font, so the category can only be created once the client
            // and its font exist.
            width = Math.max(width, Minecraft.getInstance().font.width(details(recipe)));
        }
        // The final width is whichever is larger: the widest details text or the merged slot
        // layout.
        return new MachineRecipeCategory(type, Math.max(width, layout.width()), layout, ghosts, helpers);
    }

    // A part goes on the ghost side when it is not consumed, or when it is an item in a group the
    // machine definitions mark as a ghost input.
    private static boolean ghost(String group, MachineIngredient part, Set<String> ghostInputs) {
        // For example, a consumed item in a ghost group is a ghost, and so is an unconsumed fluid.
        // A consumed fluid in a ghost group stays an input, since the group rule applies to items
        // only.
        return !part.consumed() || (part instanceof MachineIngredient.ItemPart && ghostInputs.contains(group));
    }

    /**
     * The size a recipe's inputs need — one {@link #ghost} decision for every part, so the measurement
     * and the drawing cannot drift apart. Energy occupies no slot and is shown as text instead.
     */
    private static MachineRecipeLayout layout(MachineRecipe recipe, Set<String> ghostInputs) {
        int ghosts = 0;
        int inputs = 0;
        for (var group : recipe.inputs().entrySet()) {
            for (MachineIngredient part : group.getValue()) {
                // This skip must match the one in `setRecipe`, or the counts used for wrapping
                // would differ from the indices handed out there.
                if (part instanceof MachineIngredient.EnergyPart) {
                    continue;
                }
                if (ghost(group.getKey(), part, ghostInputs)) {
                    ghosts += 1;
                } else {
                    inputs += 1;
                }
            }
        }
        // Every product of every output group takes one slot.
        return new MachineRecipeLayout(ghosts, inputs, outputSlots(recipe));
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<MachineRecipeEntry> holder, IFocusGroup focuses) {
        MachineRecipe recipe = holder.value().recipe();
        // `recipeLayout` holds this recipe's own counts, used for wrapping and vertical centring.
        // `originX` centres the merged block in the category width, e.g. width 100 and layout
        // width 80 give 10.
        MachineRecipeLayout recipeLayout = layout(recipe, ghostInputs);
        int originX = (getWidth() - layout.width()) / 2;

        int ghostIndex = 0;
        int inputIndex = 0;
        for (var group : recipe.inputs().entrySet()) {
            for (MachineIngredient part : group.getValue()) {
                if (part instanceof MachineIngredient.EnergyPart) {
                    continue;
                }
                boolean ghost = ghost(group.getKey(), part, ghostInputs);
                // Items in a ghost-input group are shown only; other unconsumed parts are catalysts.
                boolean sample = part instanceof MachineIngredient.ItemPart && ghostInputs.contains(group.getKey());
                // Samples render only; other ghosts are catalysts; everything else is a normal
                // input.
                RecipeIngredientRole role = sample
                        ? RecipeIngredientRole.RENDER_ONLY
                        : (ghost ? RecipeIngredientRole.CATALYST : RecipeIngredientRole.INPUT);
                // Ghost and input regions keep separate counters, so each numbers its slots from
                // zero.
                int slot = ghost ? ghostIndex++ : inputIndex++;
                // Inputs start at the merged layout's `inputX`, so they stay aligned even when
                // this recipe has no ghosts.
                int x = originX + (ghost ? 0 : layout.inputX());
                // The count passed is this recipe's total in that region, so a recipe with two
                // inputs uses two columns even if another recipe of the type needs three.
                var slotBuilder = slot(builder, role, x, slot, ghost ? recipeLayout.ghosts() : recipeLayout.inputs())
                        // Names each input slot by kind, group and one-based position.
                        .setSlotName((sample ? "sample/" : ghost ? "catalyst/" : "input/") + group.getKey() + "/" + (slot + 1));
                switch (part) {
                    case MachineIngredient.ItemPart items -> {
                        // Each matching item is copied at the part's count, so the slot cycles
                        // through every alternative at the required amount.
                        slotBuilder.addItemStacks(Arrays.stream(items.items().getItems()).map(stack -> stack.copyWithCount(items.count())).toList());
                        if (ghost) {
                            slotBuilder.setCustomRenderer(VanillaTypes.ITEM_STACK, ghostItems);
                        }
                    }
                    case MachineIngredient.FluidPart fluids -> {
                        // Only source fluids are listed when the set has any; otherwise every
                        // member is.
                        for (Holder<Fluid> fluid : sources(fluids.fluids())) {
                            slotBuilder.addFluidStack(fluid.value(), fluids.millibuckets());
                        }
                        // Rounded up to whole buckets, e.g. 250 mB gives a 1000 mB tank and 2500
                        // mB gives 3000.
                        long capacity = MachineRecipeLayout.fluidCapacity(fluids.millibuckets());
                        if (ghost) {
                            // An unconsumed fluid is drawn by the ghost renderer, with the
                            // required amount in the tooltip.
                            slotBuilder.setCustomRenderer(
                                    NeoForgeTypes.FLUID_STACK,
                                    JeiGhostRenderer.fluids(
                                            ingredients.getIngredientRenderer(NeoForgeTypes.FLUID_STACK), capacity
                                    )
                            );
                            slotBuilder.addRichTooltipCallback((view, tooltip) ->
                                    tooltip.add(Component.translatable("jei.mmdlib.machine.required_fluid",
                                            NumberFormat.getIntegerInstance(Locale.ROOT).format(fluids.millibuckets()))));
                        } else {
                            // Sizing the tank to the stack makes the fill show the amount.
                            slotBuilder.setFluidRenderer(capacity, false, CELL - 2, CELL - 2);
                        }
                    }
                    case MachineIngredient.EnergyPart ignored -> {
                        // An EnergyPart is excluded above, so this path is not reached.
                    }
                }
                // Every ghost slot, item or fluid, gets the not-consumed note.
                if (ghost) {
                    slotBuilder.addRichTooltipCallback((view, tooltip) ->
                            tooltip.add(Component.translatable("jei.mmdlib.machine.not_consumed")));
                }
            }
        }

        // A single counter runs across all output groups in the map's iteration order, so products
        // wrap as one region.
        int outputX = originX + layout.outputX();
        int slot = 0;
        for (List<MachineProduct> products : recipe.outputs().values()) {
            for (MachineProduct product : products) {
                IRecipeSlotBuilder slotBuilder = slot(builder, RecipeIngredientRole.OUTPUT, outputX, slot++, recipeLayout.outputs());
                switch (product) {
                    case MachineProduct.ItemProduct item -> slotBuilder.addItemStack(item.stack());
                    case MachineProduct.FluidProduct fluid -> {
                        // The fluid's components are passed along, so the shown stack carries
                        // them.
                        slotBuilder.addFluidStack(fluid.fluid().fluid().value(), fluid.fluid().amount(), fluid.fluid().components());
                        slotBuilder.setFluidRenderer(MachineRecipeLayout.fluidCapacity(fluid.fluid().amount()), false, CELL - 2, CELL - 2);
                    }
                }
                // Only uncertain products get a chance line, e.g. 0.125 shows as 12.5.
                if (product.chance() < 1f) {
                    slotBuilder.addRichTooltipCallback((view, tooltip) ->
                            tooltip.add(Component.translatable("jei.mmdlib.machine.chance", percent(product.chance()))));
                }
            }
        }
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder builder, RecipeHolder<MachineRecipeEntry> holder, IFocusGroup focuses) {
        MachineRecipe recipe = holder.value().recipe();
        // The same centring as `setRecipe`, so the widgets line up with the slots.
        int originX = (getWidth() - layout.width()) / 2;

        // The separator is drawn only when this recipe has both ghost and input slots to separate.
        if (layout(recipe, ghostInputs).separator()) {
            // The x is inside the 12-pixel separator gap after the merged ghost columns; the y
            // centres the 10-pixel text in the slot rows, e.g. 2 rows give (36-10)/2 = 13.
            builder.addText(Component.literal(":"), 4, TEXT)
                    .setPosition(originX + MachineRecipeLayout.columns(layout.ghosts()) * CELL + 4, (rows * CELL - TEXT) / 2)
                    .setColor(TEXT_COLOR);
        }
        // The arrow is taken as 17 pixels tall and centred the same way; with one row it sits at
        // (18-17)/2 = 0.
        builder.addRecipeArrowWidget().setPosition(originX + layout.arrowX(), (rows * CELL - 17) / 2);

        // The details text spans the full width, one pixel below the slot rows.
        builder.addText(details(recipe), getWidth(), TEXT)
                .setPosition(0, rows * CELL + 1)
                .setColor(TEXT_COLOR);
    }

    private static Component details(MachineRecipe recipe) {
        List<Component> lines = new ArrayList<>();
        // All energy parts are summed, whatever group they are in; the energy line is left out
        // when the sum is zero, while the time is always shown.
        long energy = recipe.inputs().values().stream()
                .flatMap(List::stream)
                .filter(MachineIngredient.EnergyPart.class::isInstance)
                .mapToLong(MachineIngredient::amount)
                .sum();
        if (energy > 0) {
            lines.add(Component.translatable("jei.mmdlib.machine.energy",
                    NumberFormat.getIntegerInstance(Locale.ROOT).format(energy)));
        }
        lines.add(Component.translatable("jei.mmdlib.machine.time", seconds(recipe.time())));
        return joined(lines);
    }

    private IRecipeSlotBuilder slot(IRecipeLayoutBuilder builder, RecipeIngredientRole role, int originX, int slot, int count) {
        // `count` is never zero here, because the slot being placed is itself counted, so the
        // modulo and division below are well defined.
        int columns = MachineRecipeLayout.columns(count);
        // Centre a short column within the block the rows define, so the groups line up.
        int top = (rows - MachineRecipeLayout.rows(count)) * CELL / 2;
        // Slot index to grid: column is `slot % columns` and row is `slot / columns`, so with 5
        // slots (3 columns) slot 4 sits at column 1, row 1. The +1 insets the slot inside its
        // cell.
        return builder.addSlot(role, originX + slot % columns * CELL + 1, top + slot / columns * CELL + 1)
                .setStandardSlotBackground();
    }

    private static List<Holder<Fluid>> sources(HolderSet<Fluid> fluids) {
        // Drops flowing variants where possible; if nothing in the set is a source, the whole set
        // is kept, so the slot is never left without a fluid.
        List<Holder<Fluid>> sources = fluids.stream()
                .filter(fluid -> fluid.value().isSource(fluid.value().defaultFluidState()))
                .toList();
        return sources.isEmpty() ? fluids.stream().toList() : sources;
    }

    private static int outputSlots(MachineRecipe recipe) {
        return recipe.outputs().values().stream().mapToInt(List::size).sum();
    }

    /** A chance as a percentage with at most one decimal. */
    private static String percent(float chance) {
        // `Locale.ROOT` fixes the decimal point whatever the player's locale, e.g. 0.333 gives
        // "33.3".
        NumberFormat format = NumberFormat.getNumberInstance(Locale.ROOT);
        format.setMaximumFractionDigits(1);
        return format.format(chance * 100f);
    }

    /**
     * Converts at 20 ticks per second, to at most two decimals: 30 ticks give "1.5" and 7 give
     * "0.35".
     */
    private static String seconds(int ticks) {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.ROOT);
        format.setMaximumFractionDigits(2);
        return format.format(ticks / 20.0);
    }

    /**
     * Puts " · " between parts only, so a single part comes back without any separator.
     */
    private static Component joined(List<Component> parts) {
        var line = Component.empty();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                line.append(" · ");
            }
            line.append(parts.get(i));
        }
        return line;
    }
}
