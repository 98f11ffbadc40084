/*
 * Merges recipes produced by generator classes into the server's recipe set on each data reload,
 * then checks every machine recipe against the machines that use its type. `configure` stores one
 * generator constructor per declared recipe type. The reload listener snapshots the item and block
 * tags and passes them to `generate`. `generate` first splits authored bundles into single
 * recipes. It then runs each generator, round-trips every emitted recipe through the codec and
 * rejects duplicates. Authored recipes replace generated ones that share an id. The shared
 * `providers` map must be filled by `configure` before a reload, or no generator runs.
 */
package zone.moddev.mc.lib.machine.neoforge;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

import zone.moddev.mc.lib.machine.definition.MachineDefinition;
import zone.moddev.mc.lib.machine.ingredient.MachineIngredient;
import zone.moddev.mc.lib.machine.recipe.MachineProduct;
import zone.moddev.mc.lib.machine.recipe.MachineRecipe;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeEntry;
import zone.moddev.mc.lib.machine.recipe.MachineRecipeType;
import zone.moddev.mc.lib.machine.recipe.generation.GeneratorProperties;
import zone.moddev.mc.lib.machine.recipe.generation.MachineRecipeGenerator;
import zone.moddev.mc.lib.machine.recipe.generation.RecipeGenerationContext;
import zone.moddev.mc.lib.machine.recipe.generation.ReloadTags;

/** Server-reload authoring and terminal validation for generated recipes. */
public final class GeneratedMachineRecipes {
    /**
     * Recipe type id to generator; a `TreeMap`, so generators run in sorted id order on every
     * reload.
     */
    private static final Map<ResourceLocation, Provider> providers = new TreeMap<>();

    private GeneratedMachineRecipes() {
    }

    /**
     * Rebuilds the provider table from the declarations, keeping only types that name a generator;
     * the first bad generator aborts with its source and line in the message.
     */
    static void configure(Map<ResourceLocation, MachineDefinition.RecipeType> declarations) {
        providers.clear();
        declarations.forEach((id, type) -> {
            var generator = type.generator();
            if (generator == null) return;
            try {
                // Loads the class without initializing it; `asSubclass` throws
                // `ClassCastException` when the class does not implement `MachineRecipeGenerator`.
                var clazz = Class.forName(generator.className(), false, generator.loader()).asSubclass(MachineRecipeGenerator.class);
                if (!java.lang.reflect.Modifier.isPublic(clazz.getModifiers()) || java.lang.reflect.Modifier.isAbstract(clazz.getModifiers())) throw new IllegalArgumentException("Generator class must be public and concrete: " + generator.className());
                // `getConstructor()` requires a public no-argument constructor; if there is none,
                // `NoSuchMethodException` is caught below.
                providers.put(id, new Provider(generator, clazz.getConstructor()));
            } catch (ReflectiveOperationException | ClassCastException error) {
                throw new IllegalArgumentException(generator.source() + ":" + generator.line() + ": invalid recipe generator " + generator.className(), error);
            }
        });
    }

    /**
     * Hooks generation into the server reload; all the work happens in `apply`, after the recipe
     * manager has loaded the authored recipes.
     */
    public static void register(AddReloadListenerEvent event) {
        event.addListener(new SimplePreparableReloadListener<Boolean>() {
            // Nothing is read off-thread; the `Boolean` is only a placeholder result.
            @Override protected Boolean prepare(ResourceManager manager, ProfilerFiller profiler) { return true; }
            @Override protected void apply(Boolean prepared, ResourceManager manager, ProfilerFiller profiler) {
                var manager2 = event.getServerResources().getRecipeManager();
                var items = new TreeMap<ResourceLocation, List<Holder<Item>>>();
                // Copies each item and block tag into a sorted map so generators see a fixed view
                // of this reload's tags.
                event.getConditionContext().getAllTags(Registries.ITEM).forEach((id, tag) -> items.put(id, List.copyOf(tag)));
                var blocks = new TreeMap<ResourceLocation, List<Holder<Block>>>();
                event.getConditionContext().getAllTags(Registries.BLOCK).forEach((id, tag) -> blocks.put(id, List.copyOf(tag)));
                // The recipe manager's whole contents are replaced, so authored recipes survive
                // only because `generate` returns them too.
                manager2.replaceRecipes(generate(List.copyOf(manager2.getRecipes()),
                        event.getServerResources().getRegistryLookup(),
                        new ReloadTags(items, blocks)));
            }
        });
    }

    /**
     * Throws `IllegalArgumentException` on the first failure, which aborts the whole result rather
     * than dropping one recipe.
     */
    public static List<RecipeHolder<?>> generate(List<RecipeHolder<?>> authored,
                                                 HolderLookup.Provider registries,
                                                 ReloadTags tags) {
        var expandedAuthored = expand(authored);
        var generated = new TreeMap<ResourceLocation, RecipeHolder<?>>();
        var reservedIds = new TreeMap<ResourceLocation, RecipeHolder<?>>();
        // Authored ids are only reserved here; generators may still emit the same id, and the
        // authored recipe overwrites it at the end.
        expandedAuthored.forEach(candidate -> reservedIds.put(candidate.id(), candidate));
        providers.forEach((declaredId, provider) -> {
            var definition = provider.definition();
            var properties = new GeneratorProperties(definition.properties(),
                    definition.source(), definition.line());
            var type = MachineContent.recipeType(declaredId);
            try {
                // A fresh generator instance per reload, so no generator state carries between
                // reloads; every generator sees the expanded authored list, not the other
                // generators' output.
                provider.constructor().newInstance().generate(new RecipeGenerationContext(type,
                        registries, tags, expandedAuthored, properties), (id, recipe) -> {
                    // A generator declared as `mymod:press` may emit `mymod:anything` but not
                    // `other:anything`.
                    if (!id.getNamespace().equals(declaredId.getNamespace())) {
                        throw properties.error("Generated recipe must use namespace " + declaredId.getNamespace());
                    }
                    var ops = generationOps(registries);
                    // Encoding and then parsing with registry-aware ops yields the same recipe
                    // object a JSON file would, so generated recipes pass the codec's own checks.
                    var json = MachineRecipe.CODEC.codec().encodeStart(ops, recipe).getOrThrow();
                    var materialized = MachineRecipe.CODEC.codec().parse(ops, json).getOrThrow();
                    var validationHolder = new RecipeHolder<net.minecraft.world.item.crafting.Recipe<?>>(
                            id, new MachineRecipeEntry(type, materialized));
                    validateRecipe(validationHolder);
                    // Two emissions of one id, from the same or different generators, fail instead
                    // of one silently replacing the other.
                    if (generated.putIfAbsent(id, new RecipeHolder<net.minecraft.world.item.crafting.Recipe<?>>(
                            id, new MachineRecipeEntry(type, materialized))) != null) {
                        throw properties.error("Duplicate generated recipe " + id);
                    }
                });
            } catch (ReflectiveOperationException | RuntimeException error) {
                // Also wraps errors thrown inside the sink, such as namespace or duplicate errors,
                // so each message carries the generator's declaration site.
                throw new IllegalArgumentException(definition.source() + ":" +
                        definition.line() + ": generator " + definition.className() +
                        " failed: " + error.getMessage(), error);
            }
        });
        // Explicit authored recipes win only on collisions; every generated
        // recipe remains subject to the same processor/group validation.
        generated.putAll(reservedIds);
        // Authored recipes, including bundle entries, are validated here as well, since they never
        // passed through the sink.
        generated.values().forEach(GeneratedMachineRecipes::validateRecipe);
        // Sorted by id because `generated` is a `TreeMap`.
        return List.copyOf(generated.values());
    }

    /**
     * Builds JSON registry ops over the reload's lookup provider.
     */
    private static RegistryOps<JsonElement> generationOps(HolderLookup.Provider registries) {
        return RegistryOps.create(JsonOps.INSTANCE, new RegistryOps.RegistryInfoLookup() {
            @Override
            public <T> Optional<RegistryOps.RegistryInfo<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                return registries.lookup(key).map(lookup -> {
                    HolderLookup.RegistryLookup<T> owner = lookup;
                    // Walks delegate lookups down to the innermost parent, which is used as the
                    // owner for holder checks; the outer lookup is still used to resolve entries.
                    while (owner instanceof HolderLookup.RegistryLookup.Delegate<T> delegate) {
                        owner = delegate.parent();
                    }
                    return new RegistryOps.RegistryInfo<>(owner, lookup, lookup.registryLifecycle());
                });
            }
        });
    }

    /** Expand authored bundles into individual recipes, rejecting duplicate ids. */
    private static List<RecipeHolder<?>> expand(List<RecipeHolder<?>> authored) {
        // Sorted by id, so the expanded list has a stable order for generators.
        var expanded = new TreeMap<ResourceLocation, RecipeHolder<?>>();
        for (var candidate : authored) {
            if (candidate.value() instanceof MachineRecipeBundle bundle) {
                // Entries whose envelope is empty are skipped and get no id.
                bundle.recipes().forEach((key, envelope) -> envelope.ifPresent(condition -> {
                    // A bundle `mymod:ores` with key `iron` yields `mymod:ores/iron`.
                    var id = ResourceLocation.fromNamespaceAndPath(candidate.id().getNamespace(),
                            candidate.id().getPath() + "/" + key);
                    if (!(condition.carrier() instanceof MachineRecipeEntry)) {
                        throw new IllegalArgumentException("Recipe " + id + " in " + candidate.id() +
                                ": bundle entries must be machine recipes");
                    }
                    add(expanded, new RecipeHolder<net.minecraft.world.item.crafting.Recipe<?>>(
                            id, (net.minecraft.world.item.crafting.Recipe<?>) condition.carrier()));
                }));
            } else {
                add(expanded, candidate);
            }
        }
        return List.copyOf(expanded.values());
    }

    /**
     * An id already taken by a bundle entry or standalone recipe fails instead of being
     * overwritten.
     */
    private static void add(Map<ResourceLocation, RecipeHolder<?>> map, RecipeHolder<?> recipe) {
        if (map.putIfAbsent(recipe.id(), recipe) != null)
            throw new IllegalArgumentException("Duplicate authored recipe " + recipe.id() +
                    " (bundle entry or standalone file)");
    }

    /**
     * Only machine recipe entries are checked; any other recipe passes. The recipe id is prefixed
     * to the group error.
     */
    private static void validateRecipe(RecipeHolder<?> candidate) {
        if (candidate.value() instanceof MachineRecipeEntry entry) {
            try {
                validateGroups(entry.type(), entry.recipe());
            } catch (IllegalArgumentException error) {
                throw new IllegalArgumentException("Recipe " + candidate.id() + ": " +
                        error.getMessage(), error);
            }
        }
    }

    /** Validate a recipe against every definition using the same recipe type. */
    public static void validateGroups(MachineRecipeType type, MachineRecipe recipe) {
        // A recipe whose type no processor uses is not checked at all; one used by several
        // machines must fit each of them.
        for (var machine : MachineContent.definitions().values()) {
            for (var processor : machine.processors()) {
                if (processor.recipeType() != null &&
                        processor.recipeType().id().equals(type.id()))
                    validateGroups(machine, recipe, processor.bindings());
            }
        }
    }

    /**
     * Checks against the machine's own group ids, with no alias bindings.
     */
    static void validateGroups(MachineDefinition definition, MachineRecipe recipe) {
        validateGroups(definition, recipe, Map.of());
    }

    private static void validateGroups(MachineDefinition definition,
                                      MachineRecipe recipe,
                                      Map<String, String> selected) {
        // Collects the machine's group ids by kind: item, ghost, fluid and energy.
        var items = new HashSet<String>();
        definition.groups().forEach(group -> items.add(group.id()));
        var ghosts = new HashSet<String>();
        definition.ghosts().forEach(ghost -> ghosts.add(ghost.id()));
        var fluids = new HashSet<String>();
        if (definition.fluids() != null)
            definition.fluids().groups().forEach(group -> fluids.add(group.id()));
        var energy = new HashSet<String>();
        if (definition.power() != null) energy.add(definition.power().id());
        // With bindings, recipes must use the alias names; unbound groups become unreachable.
        if (!selected.isEmpty()) {
            remap(items, selected);
            remap(ghosts, selected);
            remap(fluids, selected);
            remap(energy, selected);
        }
        recipe.inputs().forEach((group, ingredients) -> {
            if (!items.contains(group) && !ghosts.contains(group)
                    && !fluids.contains(group) && !energy.contains(group))
                throw new IllegalArgumentException(definition.id() + ": unknown recipe input group " + group);
            // Aliases map back to the original id to find the ghost slot definition.
            var ghost = definition.ghosts().stream()
                    .filter(candidate -> candidate.id().equals(selected.getOrDefault(group, group)))
                    .findFirst().orElse(null);
            // A ghost group with 2 slots rejects ingredients whose amounts are 1 and 2, since 3 >
            // 2.
            if (ghost != null && ingredients.stream().mapToLong(MachineIngredient::amount).sum() > ghost.count())
                throw new IllegalArgumentException(definition.id() + ": ghost input group " + group +
                        " requires more samples than its " + ghost.count() + " slots");
            ingredients.forEach(ingredient -> {
                // Item parts fit item or ghost groups; fluid parts fit only fluid groups; energy
                // parts fit only the power group. Any other ingredient kind is incompatible.
                boolean compatible = ingredient instanceof MachineIngredient.ItemPart
                        ? items.contains(group) || ghosts.contains(group)
                        : ingredient instanceof MachineIngredient.FluidPart
                                ? fluids.contains(group)
                                : ingredient instanceof MachineIngredient.EnergyPart && energy.contains(group);
                if (!compatible)
                    throw new IllegalArgumentException(definition.id() + ": incompatible recipe input group " + group);
            });
        });
        recipe.outputs().forEach((group, ingredients) -> {
            // Outputs may target only item or fluid groups, never ghost or energy groups.
            if (!items.contains(group) && !fluids.contains(group))
                throw new IllegalArgumentException(definition.id() + ": unknown recipe output group " + group);
            ingredients.forEach(ingredient -> {
                boolean compatible = ingredient instanceof MachineProduct.ItemProduct
                        ? items.contains(group)
                        : ingredient instanceof MachineProduct.FluidProduct && fluids.contains(group);
                if (!compatible)
                    throw new IllegalArgumentException(definition.id() + ": incompatible recipe output group " + group);
            });
        });
    }

    /**
     * Replaces each id with every alias bound to it: items `{input}` with bindings `{ore: input,
     * fuel: tank}` becomes `{ore}`.
     */
    private static void remap(Set<String> ids, Map<String, String> selected) {
        var originals = Set.copyOf(ids);
        ids.clear();
        selected.forEach((alias, original) -> {
            if (originals.contains(original)) ids.add(alias);
        });
    }

    /**
     * Pairs a declaration with the constructor used to create a new generator on each reload.
     */
    private record Provider(MachineDefinition.Generator definition,
                            Constructor<? extends MachineRecipeGenerator> constructor) {}
}
