/*
 * Exposes a named recipe processor's selectable recipes to a screen as one synced CompoundTag, and
 * lets the client pick a recipe or browse pages of choices. The VIEW sampler calls sample, which
 * keeps UI keys (open, filter, page) from the previous tag and refreshes selection, status and
 * rows, reusing the old tag for up to 20 ticks while nothing changed. EDIT validates a Request,
 * edits the menu's stored tag or the processor's selection, drops the stamp and resamples so the
 * change appears at once. row and costs turn each recipe into a display tag with icon,
 * availability, time, energy and readable cost lines.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import zone.moddev.mc.lib.gui.ElementAction;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.gui.sync.ElementSync;
import zone.moddev.mc.lib.gui.sync.SynchronizedElement;
import zone.moddev.mc.lib.machine.feature.RecipeProcessor;
import zone.moddev.mc.lib.machine.ingredient.MachineIngredient;
import zone.moddev.mc.lib.machine.recipe.MachineProduct;
import zone.moddev.mc.lib.machine.recipe.MachineRecipe;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeEntry;
import zone.moddev.mc.lib.machine.recipe.MatchResult;

/**
 * Synced offered-recipe query/selection with paged choice browsing; owns UI state but not processor logic.
 */
public class RecipeSelectorElement implements SynchronizedElement {
    /**
     * Rows per browser page; sample uses it both to count pages and to skip and limit the choice
     * stream.
     */
    public static final int PAGE_SIZE = 3;

    /**
     * Synchronized recipe selector interface payload: {@code open}, item {@code filter}, {@code page}, {@code pages},
     * optional {@code chosen}, {@code working}, and paged {@code rows}.
     */
    public static final ElementSync<CompoundTag> VIEW = ElementSync.field(
            ResourceLocation.parse("mmdlib:recipe_selector"),
            ByteBufCodecs.COMPOUND_TAG.cast(),
            32768,
            element -> new CompoundTag())
            .sample((source, previous) -> ((RecipeSelectorElement) source.element()).sample((ScreenHost) source.machine(),
                    source.machine().getLevel(),
                    previous))
            .build();

    /** Recipe-selector request using an explicit operation, target identifier, and browser page. */
    public record Request(String operation, String id, int page) {
        /**
         * Writer and reader must keep the same field order; operation is capped at 16 characters
         * and id at 256 on both sides, and page travels as a VarInt.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
                (buffer, request) -> {
                    buffer.writeUtf(request.operation(), 16);
                    buffer.writeUtf(request.id(), 256);
                    buffer.writeVarInt(request.page());
                },
                buffer -> new Request(buffer.readUtf(16), buffer.readUtf(256), buffer.readVarInt()));
    }

    /** Server-authoritative selection or browser update of the menu's selector view state. */
    public static final ElementAction<Request> EDIT = new ElementAction<>(
            ResourceLocation.parse("mmdlib:select_recipe"),
            Request.CODEC,
            1024,
            (context, request) -> {
                RecipeSelectorElement element = (RecipeSelectorElement) context.element();
                ScreenHost host = (ScreenHost) context.menu().blockEntity;
                // processor throws IllegalArgumentException when the host has no screen features
                // or no processor under processorKey, so a misbound element fails here rather than
                // returning false.
                RecipeProcessor processor = element.processor(host);
                var level = context.menu().blockEntity.getLevel();
                CompoundTag state = context.menu().elementStates().get(element, VIEW);
                // The page bound is checked for every operation, including those that ignore page,
                // so a request with a bad page is always rejected.
                if (!processor.selectionEnabled() || request.page() < 0 || request.page() > 1_000_000) {
                    return false;
                }
                switch (request.operation()) {
                    case "select" -> {
                        // An empty id becomes null for selectRecipe; the check below rejects only
                        // a non-empty id that fails to parse. For example, "" gives true == false,
                        // "a:b" gives false == false, "bad id" gives false == true and is
                        // rejected.
                        ResourceLocation id = request.id().isEmpty() ? null : ResourceLocation.tryParse(request.id());
                        if (request.id().isEmpty() == (id != null) || !processor.selectRecipe(level, id)) return false;
                        state.putBoolean("open", false);
                        host.screenFeatures().markChanged();
                        host.screenFeatures().markSync();
                    }
                    // Browsing always clears any item filter; an out-of-range page is left for
                    // sample to clamp.
                    case "browse" -> {
                        state.putBoolean("open", true);
                        state.putString("filter", "");
                        state.putInt("page", request.page());
                    }
                    case "page" -> state.putInt("page", request.page());
                    case "close" -> state.putBoolean("open", false);
                    // Finds the recipes whose item outputs include the requested item: none
                    // rejects the request, one is selected directly and closes the browser, and
                    // several open the browser filtered to that item at page 0.
                    case "item" -> {
                        ResourceLocation item = ResourceLocation.tryParse(request.id());
                        if (item == null || !BuiltInRegistries.ITEM.containsKey(item)) return false;
                        var matches = processor.recipeChoices(level).stream()
                                .filter(holder -> produces(holder, item))
                                .toList();
                        if (matches.isEmpty()) return false;
                        if (matches.size() == 1) {
                            if (!processor.selectRecipe(level, matches.getFirst().id())) return false;
                            host.screenFeatures().markChanged();
                            host.screenFeatures().markSync();
                            state.putBoolean("open", false);
                        } else {
                            state.putBoolean("open", true);
                            state.putString("filter", item.toString());
                            state.putInt("page", 0);
                        }
                    }
                    default -> {
                        return false;
                    }
                }
                // Without a stamp, sample skips its cache check and rebuilds, so the edit is
                // visible at once instead of after up to 20 ticks.
                state.remove("stamp");
                context.menu().elementStates().set(element, VIEW, element.sample(host, level, state));
                return true;
            });
    private final Common common;
    private final String processorKey;

    /**
     * Both arguments are required; a null throws NullPointerException.
     */
    public RecipeSelectorElement(Common common, String processorKey) {
        this.common = Objects.requireNonNull(common);
        this.processorKey = Objects.requireNonNull(processorKey);
    }

    @Override
    public Common common() {
        return common;
    }

    @Override
    public int[] measure(TextMeasure text) {
        // Fixed 18 by 18 size, whatever the text measure.
        return new int[] {18, 18};
    }

    @Override
    public List<ElementSync<?>> synchronizedValues() {
        return List.of(VIEW);
    }

    @Override
    public List<ElementAction<?>> actions() {
        return List.of(EDIT);
    }

    @Override
    public void validate() {
        // The element needs a non-blank processor key and rejects common value, max, clicks or
        // interaction, because the VIEW state and the EDIT action are its own.
        if (processorKey.isBlank()
                || common.value().isPresent()
                || common.max().isPresent()
                || common.clicks().any()
                || common.interaction().isPresent()) {
            throw new IllegalArgumentException(
                    "recipe-selector requires processor-key and owns its state/actions");
        }
    }

    @Override
    public void validateBindings(Map<String, Set<String>> bindings) {
        // The key must appear in the "processors" binding set; a missing set counts as empty, so
        // the check fails.
        if (!bindings.getOrDefault("processors", Set.of()).contains(processorKey)) {
            throw new IllegalArgumentException("Unknown processor-key: " + processorKey);
        }
    }

    @Override
    public void validateHost(ScreenHost host) {
        if (!processor(host).selectionEnabled()) {
            throw new IllegalArgumentException("recipe-selector requires a selectable processor: " + processorKey);
        }
    }

    @Override
    public void validateHostType(Class<?> type) {
        if (!ScreenHost.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("recipe-selector requires a ScreenHost");
        }
    }

    private RecipeProcessor processor(ScreenHost host) {
        if (host.screenFeatures() == null) {
            throw new IllegalArgumentException("recipe-selector requires a recipe processor");
        }
        return host.screenFeatures().processor(processorKey)
                .orElseThrow(() -> new IllegalArgumentException("Unknown processor-key: " + processorKey));
    }

    /**
     * Returns previous unchanged only if it has a stamp, revision, selected id, active id and
     * status all match, and fewer than 20 ticks have passed. For example, a tag stamped at tick
     * 100 is reused through tick 119 and rebuilt at tick 120 even if nothing changed.
     */
    private CompoundTag sample(ScreenHost host, Level level, CompoundTag previous) {
        RecipeProcessor processor = processor(host);
        String selected = processor.selectedRecipe().map(Object::toString).orElse("");
        String active = processor.activeRecipe().map(Object::toString).orElse("");
        long revision = processor.recipeRevision(level);
        long now = level.getGameTime();
        if (previous.contains("stamp")
                && previous.getLong("revision") == revision
                && previous.getString("selected").equals(selected)
                && previous.getString("active").equals(active)
                && previous.getString("status").equals(processor.status().name())
                && now - previous.getLong("stamp") < 20) {
            return previous;
        }

        // Copying previous carries open, filter and page over, which the EDIT action sets and
        // sample never resets.
        CompoundTag next = previous.copy();
        next.putLong("stamp", now);
        next.putLong("revision", revision);
        next.putString("selected", selected);
        next.putString("active", active);
        next.putString("status", processor.status().name());
        // chosen and working are empty tags when nothing is selected or active, or when
        // selectedEntry finds no entry for the id.
        next.put("chosen", selected.isEmpty()
                ? new CompoundTag()
                : processor.selectedEntry(level, ResourceLocation.parse(selected))
                .map(holder -> row(processor, level, holder))
                .orElseGet(CompoundTag::new));
        next.put("working", active.isEmpty()
                ? new CompoundTag()
                : processor.selectedEntry(level, ResourceLocation.parse(active))
                .map(holder -> row(processor, level, holder))
                .orElseGet(CompoundTag::new));

        // An unparseable filter becomes null and shows every choice. Pages round up with a minimum
        // of one: 7 choices give (7 + 2) / 3 = 3 pages, 0 choices give 1. Page is clamped to
        // 0..pages-1, so a requested page 9 becomes 2, which skips 6 choices and shows 1 row.
        if (next.getBoolean("open")) {
            ResourceLocation filter = next.getString("filter").isEmpty() ? null : ResourceLocation.tryParse(next.getString("filter"));
            var choices = processor.recipeChoices(level).stream()
                    .filter(holder -> filter == null || produces(holder, filter))
                    .toList();
            int pages = Math.max(1, (choices.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            int page = Math.clamp(next.getInt("page"), 0, pages - 1);
            next.putInt("pages", pages);
            next.putInt("page", page);
            ListTag rows = new ListTag();
            choices.stream()
                    .skip(page * (long) PAGE_SIZE)
                    .limit(PAGE_SIZE)
                    .forEach(holder -> rows.add(row(processor, level, holder)));
            next.put("rows", rows);
        } else {
            // A closed view drops its rows but keeps pages and page.
            next.remove("rows");
        }
        return next;
    }

    /**
     * Compares registry keys of item products in every output group; fluid and other products
     * never match.
     */
    private static boolean produces(RecipeHolder<MachineRecipeEntry> holder, ResourceLocation item) {
        return holder.value().recipe().outputs().values().stream()
                .flatMap(List::stream).anyMatch(product -> product instanceof MachineProduct.ItemProduct output
                        && BuiltInRegistries.ITEM.getKey(output.stack().getItem())
                        .equals(item));
    }

    /**
     * The icon is the first item product across output groups and is omitted when there is none. A
     * null availability group is stored as "". energy sums EnergyPart amounts over every input
     * group, and at most 32 cost lines are kept.
     */
    private static CompoundTag row(RecipeProcessor processor, Level level, RecipeHolder<MachineRecipeEntry> holder) {
        CompoundTag result = new CompoundTag();
        result.putString("id", holder.id().toString());
        var recipe = holder.value().recipe();
        var icon = recipe.outputs().values().stream().flatMap(List::stream)
                .filter(MachineProduct.ItemProduct.class::isInstance)
                .map(MachineProduct.ItemProduct.class::cast).map(MachineProduct.ItemProduct::stack)
                .findFirst().orElse(ItemStack.EMPTY);
        if (!icon.isEmpty()) result.put("icon", icon.save(level.registryAccess()));
        MatchResult match = processor.recipeAvailability(holder.value());
        result.putString("reason", match.reason().name());
        result.putString("group", match.group() == null ? "" : match.group());
        result.putInt("time", recipe.time());
        long energy = recipe.inputs().values().stream().flatMap(List::stream)
                .filter(MachineIngredient.EnergyPart.class::isInstance)
                .mapToLong(MachineIngredient::amount).sum();
        var costs = costs(recipe);
        result.putLong("energy", energy);
        ListTag details = new ListTag();
        costs.stream().limit(32).forEach(cost -> details.add(StringTag.valueOf(cost)));
        result.put("costs", details);
        return result;
    }

    /**
     * Builds one line per non-energy input, in the map's iteration order. A fluid not consumed
     * reports 0 mB consumed. Net consumption is computed only when the group holds that single
     * input and the part lists exactly one fluid. It subtracts same-group fluid outputs of that
     * fluid with chance 1, floored at zero. For example, 1000 required minus 250 returned gives
     * 750 mB consumed, and 1200 returned gives 0. Other fluid cases give only the required amount.
     * Non-fluid inputs are counted as items. The result is an unmodifiable copy.
     */
    static List<String> costs(MachineRecipe recipe) {
        var costs = new ArrayList<String>();
        for (var group : recipe.inputs().entrySet()) {
            for (var input : group.getValue()) {
                if (input instanceof MachineIngredient.EnergyPart) continue;
                if (input instanceof MachineIngredient.FluidPart fluid) {
                    if (!fluid.consumed()) {
                        costs.add(group.getKey() + ": " + fluid.amount() + " mB required, 0 mB consumed");
                    } else if (group.getValue().size() != 1 || fluid.fluids().size() != 1) {
                        costs.add(group.getKey() + ": " + fluid.amount() + " mB required");
                    } else {
                        long returned = recipe.outputs()
                                .getOrDefault(group.getKey(), List.of())
                                .stream()
                                .filter(MachineProduct.FluidProduct.class::isInstance)
                                .map(MachineProduct.FluidProduct.class::cast)
                                .filter(output -> output.chance() == 1f
                                        && fluid.fluids().size() == 1
                                        && fluid.fluids().contains(output.fluid().fluid()))
                                .mapToLong(output -> output.fluid().amount())
                                .sum();
                        costs.add(group.getKey() + ": " + fluid.amount() + " mB required, " +
                                Math.max(0, fluid.amount() - returned) + " mB consumed");
                    }
                } else {
                    costs.add(group.getKey() + ": " + input.amount() + " items required");
                }
            }
        }
        return List.copyOf(costs);
    }

    @Override
    public boolean equals(Object other) {
        // Two elements are equal when they are the same class with equal common and processorKey,
        // matching hashCode.
        return other != null
                && getClass() == other.getClass()
                && common.equals(((RecipeSelectorElement) other).common)
                && processorKey.equals(((RecipeSelectorElement) other).processorKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(common, processorKey);
    }

    @Override
    public String toString() {
        return "RecipeSelectorElement[" + common + ", " + processorKey + "]";
    }
}
