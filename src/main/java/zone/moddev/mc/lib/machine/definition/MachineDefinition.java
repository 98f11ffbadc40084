/*
 * Holds one machine's full definition as an immutable value and derives from it what the rest of
 * the machine code asks for: which processors run and for which recipe types, the display name of
 * each group, and which group owns each item slot. Processor data has two sources: a non-empty
 * list on behavior wins, otherwise one configuration is assembled from the processor, recipeType,
 * recipeSelection, sounds and events components. Every processing query therefore goes through
 * processors(). The shorter constructors only fill trailing components with defaults before
 * reaching the canonical one.
 */
package zone.moddev.mc.lib.machine.definition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.api.capabilities.IoMode;
import zone.moddev.mc.lib.api.capabilities.Role;
import zone.moddev.mc.lib.gui.load.ScreenReader;
import zone.moddev.mc.lib.machine.feature.Processor;
import zone.moddev.mc.lib.machine.presentation.BuiltinVisualVariables;
import zone.moddev.mc.lib.machine.presentation.ConditionalFaceTexture;
import zone.moddev.mc.lib.machine.presentation.ConditionalModelPart;

/**
 * baseModel, power, fluids, recipeType, processor, recipeSelection and layout may be null, as the
 * constructors and null checks below show; the list and map components, behavior, sounds and
 * events may not, because the compact constructor copies or dereferences them.
 */
public record MachineDefinition(ResourceLocation id, String checksum, String name, float hardness, ResourceLocation mineable,
                                boolean requiresTool, Map<String, String> textures, ResourceLocation baseModel,
                                List<ConditionalModelPart> modelParts, List<ConditionalFaceTexture> faceTextures, Power power, Fluids fluids,
                                String itemStorageId, List<Slot> slots, List<Group> groups, RecipeType recipeType, String processor,
                                String processorName, boolean redstone, ScreenReader.Node screen,
								RecipeSelection recipeSelection,
                                List<Ghost> ghosts, MachineBehavior behavior,
                                Sounds sounds, Events events,
                                ScreenReader.Node layout) {
	public MachineDefinition {
		// A custom processor declaration needs a non-blank processor ID and no recipe type; for
		// example, a declaration plus processor "smelt" plus a recipe type is rejected.
		if(behavior.processor() != null && (recipeType != null || processor == null || processor.isBlank()))
			throw new IllegalArgumentException("Custom processors require an ID and no recipe type");
		// Without a declaration, recipeType and processor must be both present or both null; both
		// null means the legacy fields describe no processor.
		if(behavior.processor() == null && (recipeType == null) != (processor == null))
			throw new IllegalArgumentException("recipeType and processor must be supplied together");
		// List.copyOf and Map.copyOf leave the components unmodifiable and throw
		// NullPointerException on a null collection or null element, so the accessors can return
		// them directly.
		ghosts = List.copyOf(ghosts);
		textures = Map.copyOf(textures);
		modelParts = List.copyOf(modelParts);
		faceTextures = List.copyOf(faceTextures);
		slots = List.copyOf(slots);
		groups = List.copyOf(groups);
		// Callers with no sounds or events pass Sounds.NONE or Events.NONE, as the shorter
		// constructors do, rather than null.
		sounds = Objects.requireNonNull(sounds);
		events = Objects.requireNonNull(events);
	}

    /**
     * Each shorter constructor delegates one step, filling the next missing component: ghosts
     * become empty, then behavior becomes MachineBehavior.DEFAULT, sounds NONE, events NONE and
     * finally layout null.
     */
    public MachineDefinition(ResourceLocation id, String checksum, String name, float hardness, ResourceLocation mineable, boolean requiresTool, Map<String, String> textures, ResourceLocation baseModel, List<ConditionalModelPart> modelParts, List<ConditionalFaceTexture> faceTextures, Power power, Fluids fluids, String itemStorageId, List<Slot> slots, List<Group> groups, RecipeType recipeType, String processor, String processorName, boolean redstone, ScreenReader.Node screen, RecipeSelection recipeSelection) {
        this(id, checksum, name, hardness, mineable, requiresTool, textures, baseModel, modelParts, faceTextures, power, fluids, itemStorageId, slots, groups, recipeType, processor, processorName, redstone, screen, recipeSelection, List.of());
    }

    public MachineDefinition(ResourceLocation id, String checksum, String name, float hardness, ResourceLocation mineable, boolean requiresTool, Map<String, String> textures, ResourceLocation baseModel, List<ConditionalModelPart> modelParts, List<ConditionalFaceTexture> faceTextures, Power power, Fluids fluids, String itemStorageId, List<Slot> slots, List<Group> groups, RecipeType recipeType, String processor, String processorName, boolean redstone, ScreenReader.Node screen, RecipeSelection recipeSelection, List<Ghost> ghosts) {
        this(id, checksum, name, hardness, mineable, requiresTool, textures, baseModel, modelParts, faceTextures, power, fluids, itemStorageId, slots, groups, recipeType, processor, processorName, redstone, screen, recipeSelection, ghosts, MachineBehavior.DEFAULT);
    }

    public MachineDefinition(ResourceLocation id, String checksum, String name, float hardness, ResourceLocation mineable, boolean requiresTool, Map<String, String> textures, ResourceLocation baseModel, List<ConditionalModelPart> modelParts, List<ConditionalFaceTexture> faceTextures, Power power, Fluids fluids, String itemStorageId, List<Slot> slots, List<Group> groups, RecipeType recipeType, String processor, String processorName, boolean redstone, ScreenReader.Node screen, RecipeSelection recipeSelection, List<Ghost> ghosts, MachineBehavior behavior) {
        this(id, checksum, name, hardness, mineable, requiresTool, textures, baseModel, modelParts, faceTextures, power, fluids, itemStorageId, slots, groups, recipeType, processor, processorName, redstone, screen, recipeSelection, ghosts, behavior, Sounds.NONE);
    }

    public MachineDefinition(ResourceLocation id, String checksum, String name, float hardness, ResourceLocation mineable, boolean requiresTool, Map<String, String> textures, ResourceLocation baseModel, List<ConditionalModelPart> modelParts, List<ConditionalFaceTexture> faceTextures, Power power, Fluids fluids, String itemStorageId, List<Slot> slots, List<Group> groups, RecipeType recipeType, String processor, String processorName, boolean redstone, ScreenReader.Node screen, RecipeSelection recipeSelection, List<Ghost> ghosts, MachineBehavior behavior, Sounds sounds) {
        this(id, checksum, name, hardness, mineable, requiresTool, textures, baseModel, modelParts, faceTextures, power, fluids, itemStorageId, slots, groups, recipeType, processor, processorName, redstone, screen, recipeSelection, ghosts, behavior, sounds, Events.NONE);
    }

    public MachineDefinition(ResourceLocation id, String checksum, String name, float hardness, ResourceLocation mineable, boolean requiresTool, Map<String, String> textures, ResourceLocation baseModel, List<ConditionalModelPart> modelParts, List<ConditionalFaceTexture> faceTextures, Power power, Fluids fluids, String itemStorageId, List<Slot> slots, List<Group> groups, RecipeType recipeType, String processor, String processorName, boolean redstone, ScreenReader.Node screen, RecipeSelection recipeSelection, List<Ghost> ghosts, MachineBehavior behavior, Sounds sounds, Events events) {
        this(id, checksum, name, hardness, mineable, requiresTool, textures, baseModel, modelParts, faceTextures, power, fluids, itemStorageId, slots, groups, recipeType, processor, processorName, redstone, screen, recipeSelection, ghosts, behavior, sounds, events, null);
    }

    /**
     * Leaves recipeSelection null.
     */
    public MachineDefinition(ResourceLocation id, String checksum, String name, float hardness, ResourceLocation mineable, boolean requiresTool, Map<String, String> textures, ResourceLocation baseModel, List<ConditionalModelPart> modelParts, List<ConditionalFaceTexture> faceTextures, Power power, Fluids fluids, String itemStorageId, List<Slot> slots, List<Group> groups, RecipeType recipeType, String processor, String processorName, boolean redstone, ScreenReader.Node screen) {
        this(id, checksum, name, hardness, mineable, requiresTool, textures, baseModel, modelParts, faceTextures, power, fluids, itemStorageId, slots, groups, recipeType, processor, processorName, redstone, screen, null);
    }

    /**
     * Gives no base model, no conditional model parts or face textures, no recipe selection and no
     * ghosts.
     */
    public MachineDefinition(ResourceLocation id, String checksum, String name, float hardness, ResourceLocation mineable, boolean requiresTool, Map<String, String> textures, Power power, Fluids fluids, String itemStorageId, List<Slot> slots, List<Group> groups, RecipeType recipeType, String processor, String processorName, boolean redstone, ScreenReader.Node screen) {
        this(id, checksum, name, hardness, mineable, requiresTool, textures, null, List.of(), List.of(), power, fluids, itemStorageId, slots, groups, recipeType, processor, processorName, redstone, screen, null, List.of());
    }

    /**
     * Keeps the given model parts and face textures but sets the base model to null.
     */
    public MachineDefinition(ResourceLocation id, String checksum, String name, float hardness, ResourceLocation mineable, boolean requiresTool, Map<String, String> textures, List<ConditionalModelPart> modelParts, List<ConditionalFaceTexture> faceTextures, Power power, Fluids fluids, String itemStorageId, List<Slot> slots, List<Group> groups, RecipeType recipeType, String processor, String processorName, boolean redstone, ScreenReader.Node screen) {
        this(id, checksum, name, hardness, mineable, requiresTool, textures, null, modelParts, faceTextures, power, fluids, itemStorageId, slots, groups, recipeType, processor, processorName, redstone, screen);
    }

	/**
	 * Returns the ghost input names that every processor configuration handling the recipe type
	 * accepts, across all machines. Each matching configuration yields either all its machine's
	 * ghost IDs, when it has no bindings, or the binding aliases whose target is one of those
	 * ghosts, and the sets are intersected. Example: machine A with ghosts {mold, die} and an
	 * unbound config gives {mold, die}; machine B with ghosts {mold} and bindings {mold→mold,
	 * extra→fuel} gives {mold}; the result is {mold}.
	 */
	public static Set<String> ghostInputsFor(Collection<MachineDefinition> definitions, ResourceLocation recipeType) {
		// Null means no matching configuration has been seen yet, so "nothing matched" and "empty
		// intersection" both end as an empty set only at the return.
		Set<String> result = null;
        for(var machine : definitions) {
        	if(!machine.processes(recipeType))
        		continue;
            var ghosts = new HashSet<String>();
            machine.ghosts().forEach(ghost -> ghosts.add(ghost.id()));
            for(var config : machine.processors()) {
                // A machine may run several configurations; only those whose own recipe type has
                // this ID take part.
                if(config.recipeType() == null || !config.recipeType().id().equals(recipeType))
                	continue;
            	var aliases = new HashSet<String>();
                if(config.bindings().isEmpty()) {
                    aliases.addAll(ghosts);
                } else config.bindings().forEach((alias, target) -> {
                    if(ghosts.contains(target))
						aliases.add(alias);
				});
                // The first matching configuration seeds the result; aliases is a fresh set each
                // time, so narrowing it with retainAll touches nothing shared.
                if(result == null) {
                	result = aliases;
				} else result.retainAll(aliases);
            }
        }
        return result == null ? Set.of() : Set.copyOf(result);
	}

	/**
	 * Replaces the generated accessor: when layout has children, the screen is built by
	 * MachineScreenGenerators.withLayout from this definition, the raw screen and the layout, and
	 * is rebuilt on each call; a null or childless layout returns the raw screen component.
	 */
	public ScreenReader.Node screen() {
		return layout != null && !layout.children().isEmpty() ? MachineScreenGenerators.withLayout(this, screen, layout) : screen;
}

	/**
	 * Entries go in as item groups, ghosts, power, then fluid groups; a later entry with an
	 * existing ID overwrites the name but keeps the key's first position. A fluid group sharing an
	 * item group's ID therefore wins, the same precedence groupNameFallback uses.
	 */
	public Map<String, String> groupNames() {
		var names = new LinkedHashMap<String, String>();
		groups.forEach(group -> names.put(group.id(), group.name()));
		ghosts.forEach(ghost -> names.put(ghost.id(), ghost.name()));
		if(power != null)
			names.put(power.id(), power.name());
        if(fluids != null)
			fluids.groups().forEach(group -> names.put(group.id(), group.name()));
		return Collections.unmodifiableMap(names);
	}

    /**
     * If behavior lists no processors and there is no legacy processor ID, the machine has none;
     * otherwise one configuration is built with empty bindings, so ghostInputsFor counts all of
     * the machine's ghosts for it.
     */
    public List<ProcessorConfiguration> processors() {
        if(!behavior.processors().isEmpty())
			return behavior.processors();
        if(processor == null)
			return List.of();
        // Input groups are the item groups in INPUT mode followed by the fluid groups in INPUT
        // mode, in declaration order. Example: item groups in(INPUT) and out(OUTPUT) plus fluid
        // group water(INPUT) give [in, water].
        var inputGroups = new java.util.ArrayList<String>();
		groups.stream().filter(g -> g.mode() == IoMode.INPUT).forEach(g -> inputGroups.add(g.id()));
        if(fluids != null)
			fluids.groups().stream().filter(g -> g.mode() == IoMode.INPUT).forEach(g -> inputGroups.add(g.id()));
        return List.of(new ProcessorConfiguration(processor, processorName, recipeType, behavior.processor(), Map.of(), inputGroups, recipeSelection, sounds, events));
	}
    public List<RecipeType> processingTypes() {
        // distinct compares whole RecipeType records, so two configurations with the same ID but a
        // different name or generator yield two entries.
        return processors().stream().map(ProcessorConfiguration::recipeType).filter(Objects::nonNull).distinct().toList();
    }
    /**
     * Only configurations with a declaration get a schema, keyed by configuration ID in
     * processors() order; a repeated ID overwrites the earlier schema.
     */
    public Map<String, Processor<?>> processorSchemas() {
        var result = new LinkedHashMap<String, Processor<?>>();
        processors().forEach(config -> {
            if(config.declaration() != null)
				result.put(config.id(), config.declaration().schema(config.id()));
        });
        return Collections.unmodifiableMap(result);
    }
    /**
     * hasProcessor and processingType read only the legacy processor and recipeType components,
     * not behavior.processors(), so they can report false or empty while processors() is
     * non-empty.
     */
    public boolean hasProcessor() { return processor != null; }
    public Optional<RecipeType> processingType() { return Optional.ofNullable(recipeType); }
    /**
     * Matches on recipe type ID only, across every configuration from processors().
     */
    public boolean processes(ResourceLocation type) { return processingTypes().stream().anyMatch(recipe -> recipe.id().equals(type)); }
    public Map<String, Object> visualDefaults() { return visualDefaults(null); }
    /**
     * The prototype may be null; the other three arguments to forMachine are always passed as null
     * here.
     */
    public Map<String, Object> visualDefaults(Processor<?> prototype) {
        return BuiltinVisualVariables.forMachine(this, prototype, null, null, null).defaults();
    }
    public boolean hasConditionalAppearance() { return !modelParts.isEmpty() || !faceTextures.isEmpty(); }
    public List<String> visualConditions() {
        // All model-part conditions come first, then all face-texture conditions; duplicates are
        // kept.
        return Stream.concat(modelParts.stream().map(ConditionalModelPart::when), faceTextures.stream().map(ConditionalFaceTexture::when)).toList();
    }
    /**
     * Uses the ResourceLocation string form, so ID examplemod:crusher and group input give
     * "examplemod:crusher.group.input".
     */
    public String groupTranslationKey(String group) { return id + ".group." + group; }
    public Component groupName(String group) { return Component.translatableWithFallback(groupTranslationKey(group), groupNameFallback(group)); }

    /**
     * Searches fluid groups, power, ghosts, then item groups, each from last to first, so the
     * result matches the name groupNames keeps for a duplicated ID; an unknown ID falls back to
     * the ID itself.
     */
    private String groupNameFallback(String id) {
        if(fluids != null) for(int i = fluids.groups().size() - 1; i >= 0; i--) if(fluids.groups().get(i).id().equals(id)) return fluids.groups().get(i).name();
        if(power != null && power.id().equals(id)) return power.name();
        for(int i = ghosts.size() - 1; i >= 0; i--) if(ghosts.get(i).id().equals(id)) return ghosts.get(i).name();
        for(int i = groups.size() - 1; i >= 0; i--) if(groups.get(i).id().equals(id)) return groups.get(i).name();
        return id;
    }

    /**
     * Each slot defaults to "items" and is renamed by every group listing its index. Example: 3
     * slots and group input with members [0, 1] give [input, input, items].
     */
    public List<String> inventoryNames() {
        var names = new ArrayList<String>(Collections.nCopies(slots.size(), "items"));
        // A later group overrides an earlier one on a shared slot; a member index outside 0 to
        // slots.size()-1 throws IndexOutOfBoundsException.
        for(var group : groups) for(int member : group.members()) names.set(member, group.id());
        return List.copyOf(names);
    }

    /**
     * Rebuilds inventoryNames on every call; with the example above, "items" gives [2] and an
     * unknown name gives an empty list.
     */
    public List<Integer> inventorySlots(String name) {
        var names = inventoryNames();
        return IntStream.range(0, names.size()).filter(i -> names.get(i).equals(name)).boxed().toList();
    }
    /**
     * The shorter constructors leave provider null, turn capacitors on and name the pool "Energy".
     */
    public record Power(String id, long capacity, long input, long output, int color, String name, String provider, boolean capacitors) {
        public Power(String id, long capacity, long input, long output, int color, String name) { this(id, capacity, input, output, color, name, null, true); }
        public Power(String id, long capacity, long input, long output, int color) { this(id, capacity, input, output, color, "Energy"); }
    }
    public record Generator(String className, Map<String, String> properties, String source, int line, ClassLoader loader) {
		public Generator { properties = Map.copyOf(properties); }
	}
    public record RecipeType(ResourceLocation id, boolean declare, String name, Generator generator) {}
    public record Slot(String id, Role role, int limit, ResourceLocation itemTag, AdmissionDeclaration admission) {
        public Slot(String id, Role role, int limit, ResourceLocation itemTag) { this(id, role, limit, itemTag, null); }
        public Slot(String id, Role role, int limit) { this(id, role, limit, null); }
    }
    /**
     * The shorter constructor sets no fluid tag and no admission declaration.
     */
    public record Tank(String id, Role role, int capacity, ResourceLocation fluid, ResourceLocation fluidTag,
                       AdmissionDeclaration admission) {
        public Tank(String id, Role role, int capacity, ResourceLocation fluid) {
            this(id, role, capacity, fluid, null, null);
        }
    }

    public record Fluids(String id, List<Tank> tanks, List<Group> groups) {
        public Fluids { tanks = List.copyOf(tanks); groups = List.copyOf(groups); }
    }

    /**
     * Members are slot indices read by inventoryNames; the shorter constructors use the ID as the
     * name and enable automation.
     */
    public record Group(String id, List<Integer> members, IoMode mode, int color, boolean automation, String name) {
        public Group(String id, List<Integer> members, IoMode mode, int color, boolean automation) { this(id, members, mode, color, automation, id); }
        public Group(String id, List<Integer> members, IoMode mode, int color) { this(id, members, mode, color, true); }
        public Group { members = List.copyOf(members); }
    }

    /**
     * The shorter constructor uses the ID as the display name.
     */
    public record Ghost(String id, int count, ResourceLocation defaultItem, String name) {
        public Ghost(String id, int count, ResourceLocation defaultItem) { this(id, count, defaultItem, id); }
    }

	public record Sounds(Optional<ResourceLocation> running, Optional<ResourceLocation> finish) {
		public static final Sounds NONE = new Sounds(Optional.empty(), Optional.empty());
	}
	public record Events(Optional<ResourceLocation> start, Optional<ResourceLocation> finish) {
		public static final Events NONE = new Events(Optional.empty(), Optional.empty());
	}
	public record RecipeSelection(ResourceLocation defaultRecipe) {}
}
