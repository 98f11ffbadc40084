package zone.moddev.mc.lib.machine.internals;

import com.google.gson.JsonElement;
import com.mojang.datafixers.util.Either;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

import zone.moddev.mc.lib.common.types.MaterialProperties;
import zone.moddev.mc.lib.machine.stat.StatModifier;

/**
 * The loaded part files: item to socket routing plus the part's modifiers and durability.
 *
 * <p>A part file targets either an item or a part. A file for an item applies to that item; a file for a part
 * applies to every item made as that part. When both match an item the item's file wins, and each target has at
 * most one file — a second one is logged as an error and ignored.
 *
 * <p>Both kinds converge on {@link #resolve resolve}, which derives the result per item and caches it.
 */
public final class MachineParts {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shared by every table, so each install gets a higher number than any earlier one.
     */
    private static final AtomicInteger GENERATIONS = new AtomicInteger();
    private static final String SPECIAL = "material.special.";
    /**
     * An empty table. Its generation stays 0 unless it is installed.
     */
    public static final MachineParts NONE = new MachineParts(Map.of(), Map.of(), item -> Optional.empty());
    /**
     * Volatile so readers on other threads see the most recently installed table.
     */
    private static volatile MachineParts current = NONE;

    private final Map<ResourceLocation, Located> byItem;
    private final Map<ResourceLocation, Located> byPart;
    private final Function<ResourceLocation, Optional<PartSubject>> subjects;
    /**
     * Failures are cached as empty too, so an item's errors are logged once per table.
     */
    private final Map<ResourceLocation, Optional<ResolvedPart>> resolved = new ConcurrentHashMap<>();
    private volatile int generation;

    private MachineParts(Map<ResourceLocation, Located> byItem, Map<ResourceLocation, Located> byPart,
            Function<ResourceLocation, Optional<PartSubject>> subjects) {
        this.byItem = byItem;
        this.byPart = byPart;
        this.subjects = subjects;
    }

    private record Located(ResourceLocation file, PartDefinition definition) {}

    public static MachineParts parse(Map<ResourceLocation, JsonElement> files,
            Function<ResourceLocation, Optional<PartSubject>> subjects) {
        Map<ResourceLocation, Located> byItem = new HashMap<>();
        Map<ResourceLocation, Located> byPart = new HashMap<>();
        // Sorted so collisions resolve the same way every time and the warnings read consistently.
        new TreeMap<>(files).forEach((file, json) -> PartDefinition.CODEC.parse(JsonOps.INSTANCE, json)
                .ifError(error -> LOGGER.error("Skipping machine part file {}: {}", file, error.message()))
                .ifSuccess(definition -> {
                    Located located = new Located(file, definition);
                    Either<ResourceLocation, ResourceLocation> target = definition.target();
                    // An item entry and a part entry naming the same thing are both kept; the item's
                    // wins. Of two entries for the same target, the first file is kept and both are logged.
                    Map<ResourceLocation, Located> index = target.left().isPresent() ? byPart : byItem;
                    ResourceLocation key = target.map(part -> part, item -> item);
                    // putIfAbsent keeps the first file in sorted order, and later duplicates are
                    // only logged.
                    Located old = index.putIfAbsent(key, located);
                    if (old != null) {
                        LOGGER.error("Machine part files {} and {} both define {}; using {}",
                                old.file(), file, key, old.file());
                    }
                }));
        // Copied so the index can't change after parsing.
        return new MachineParts(Map.copyOf(byItem), Map.copyOf(byPart), subjects);
    }

    /**
     * Cross-checks the parsed files against the items the game knows and returns what is wrong with them: files
     * targeting no item or part, and {@code $material.special.<id>} uses that no material defines. Every item is
     * also resolved, so resolution errors are logged here too.
     */
    public List<String> check(Collection<ResourceLocation> items) {
        Set<ResourceLocation> madeParts = new HashSet<>();
        Set<String> specialKeys = new HashSet<>();
        for (ResourceLocation item : items) {
            resolve(item);
            subjects.apply(item).ifPresent(subject -> {
                subject.part().ifPresent(madeParts::add);
                subject.material().ifPresent(material -> specialKeys.addAll(material.special().keySet()));
            });
        }
        var problems = new ArrayList<String>();
        byItem.forEach((item, located) -> {
            if (items.contains(item)) return;
            String problem = "Machine part file " + located.file() + " names unknown item " + item;
            LOGGER.error(problem);
            problems.add(problem);
        });
        byPart.forEach((part, located) -> {
            if (madeParts.contains(part)) return;
            String problem = "Machine part file " + located.file() + " names part " + part + " but no item is one";
            LOGGER.error(problem);
            problems.add(problem);
        });
        var files = new ArrayList<Located>(byItem.values());
        files.addAll(byPart.values());
        for (Located located : files) {
            for (String name : located.definition().variables()) {
                // Only "material.special." names are checked. A key defined on any item's material
                // passes for every file.
                if (!name.startsWith(SPECIAL) || specialKeys.contains(name.substring(SPECIAL.length()))) continue;
                String problem = "Machine part file " + located.file() + " uses $" + name
                        + ", which no material has";
                LOGGER.warn(problem);
                problems.add(problem);
            }
        }
        return problems;
    }

    public static MachineParts current() {
        return current;
    }

    public static void install(MachineParts parts) {
        // Set before publishing, so a reader that gets this table from current() also sees its
        // generation.
        parts.generation = GENERATIONS.incrementAndGet();
        current = parts;
    }

    /**
     * Changes with each installed table, so lookups cached from a replaced table can be told apart.
     */
    public int generation() {
        return generation;
    }

    public Optional<ResolvedPart> resolve(ResourceLocation item) {
        // Cached per item; a new table starts with an empty cache.
        return resolved.computeIfAbsent(item, this::compute);
    }

    private Optional<ResolvedPart> compute(ResourceLocation item) {
        // An item with no known subject still resolves through a file for the item itself.
        PartSubject subject = subjects.apply(item)
                .orElse(new PartSubject(item, Optional.empty(), Optional.empty()));
        // An item file beats one targeting the part the item is built from.
        Located located = byItem.get(item);
        // A part file is consulted only when the item has no file of its own.
        if (located == null && subject.part().isPresent()) located = byPart.get(subject.part().get());
        // No file at all gives an empty result, which is cached like any other.
        if (located == null) return Optional.empty();

        PartDefinition definition = located.definition();
        // Expressions are evaluated per item against the subject's material.
        Function<String, OptionalDouble> vars = name -> variable(subject, name);
        try {
            List<StatModifier> modifiers = new ArrayList<>();
            for (PartModifier modifier : definition.modifiers()) {
                // An IllegalArgumentException from building any modifier drops the whole part for
                // this item, not just that modifier.
                modifiers.add(new StatModifier(modifier.stat(), modifier.op(), modifier.amount().eval(vars)));
            }
            OptionalInt durability = OptionalInt.empty();
            if (definition.durability().isPresent()) {
                double points = definition.durability().get().eval(vars);
                // A fractional result is floored; anything not finite or below one point is rejected.
                if (!Double.isFinite(points) || points < 1.0) {
                    throw new IllegalArgumentException("durability " + points + " is below 1");
                }
                // Example: 12.7 points gives 12, and 3e9 is capped at 2147483647.
                durability = OptionalInt.of((int) Math.min(Integer.MAX_VALUE, Math.floor(points)));
            }
            return Optional.of(new ResolvedPart(definition.socket(), modifiers, durability));
        } catch (IllegalArgumentException e) {
            LOGGER.error("Machine part file {} can't apply to {}: {}", located.file(), item, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * The words a part file's expressions may use about its subject: {@code material.<base>} for the four a material
     * always carries and {@code material.special.<key>} for anything else, which reads 0 when the material lacks the
     * key. Empty when the subject has no material, or for any other name.
     */
    private static OptionalDouble variable(PartSubject subject, String name) {
        // Without a material, every name is empty, including the four base ones.
        if (subject.material().isEmpty()) return OptionalDouble.empty();
        MaterialProperties material = subject.material().get();
        return switch (name) {
            case "material.hardness" -> OptionalDouble.of(material.hardness());
            case "material.strength" -> OptionalDouble.of(material.strength());
            case "material.magic" -> OptionalDouble.of(material.magic());
            case "material.damage" -> OptionalDouble.of(material.damage());
            // A missing special key reads 0.0, not empty, so expressions still evaluate.
            default -> name.startsWith(SPECIAL)
                    ? OptionalDouble.of(material.special().getOrDefault(name.substring(SPECIAL.length()), 0.0))
                    : OptionalDouble.empty();
        };
    }
}
