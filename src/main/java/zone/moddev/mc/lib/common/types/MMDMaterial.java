/*
 * Describes a material: optional name and parent, properties, the selection of parts it produces,
 * named event hooks and runtime settings. The planContent overloads turn it into a
 * MaterialContentPlan for a given ID. They either rebuild the material through MaterialBuilder and
 * MaterialFactory or hand its parts to a supplied planner. Each one first checks that the ID
 * agrees with any name already set.
 */
package zone.moddev.mc.lib.common.types;

import java.io.StringReader;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.common.builders.MaterialBuilder;
import zone.moddev.mc.lib.common.builders.MaterialContentPlanner;
import zone.moddev.mc.lib.common.factories.MaterialFactory;
import zone.moddev.mc.lib.util.DataLoaders;

public record MMDMaterial(
        Optional<ResourceLocation> name,
        Optional<ResourceLocation> parent,
        MaterialProperties properties,
        MaterialSelection selection,
        Map<String, ResourceLocation> events,
        MaterialRuntimeSettings runtime
) {
    public MMDMaterial(
            Optional<ResourceLocation> name,
            Optional<ResourceLocation> parent,
            MaterialProperties properties,
            MaterialSelection selection,
            Map<String, ResourceLocation> events
    ) {
        this(name, parent, properties, selection, events, MaterialRuntimeSettings.DEFAULT);
    }

    /**
     * A null events map fails in Map.copyOf; blank event names are rejected after the copy.
     */
    public MMDMaterial {
        Objects.requireNonNull(name);
        Objects.requireNonNull(parent);
        Objects.requireNonNull(properties);
        Objects.requireNonNull(selection);
        Objects.requireNonNull(runtime);
        events = Map.copyOf(events);
        if (events.keySet().stream().anyMatch(String::isBlank))
            throw new IllegalArgumentException("Event name must not be blank");
    }

    /**
     * Unnamed material with default properties and the default part set.
     */
    public MMDMaterial() {
        this(MaterialParts.DEFAULT);
    }

    public MMDMaterial(MaterialParts parts) {
        this(
                Optional.empty(),
                Optional.empty(),
                MaterialProperties.DEFAULT,
                MaterialSelection.fromParts(parts),
                Map.of()
        );
    }

    public MaterialParts parts() {
        return selection.parts();
    }

    /**
     * Builds a copy named id, runs it through a new MaterialFactory and returns only the content
     * of the result.
     */
    public MaterialContentPlan planContent(ResourceLocation id) {
        checkName(id);
        return new MaterialFactory()
                .create(
                        MaterialBuilder.from(this)
                                .setName(id)
                                .build()
                )
                .content();
    }

    public MaterialContentPlan planContent(
            ResourceLocation id,
            MaterialContentPlanner planner
    ) {
        checkName(id);
        return planner.plan(id, parts());
    }

    /**
     * Also passes the installed predicate on to the planner.
     */
    public MaterialContentPlan planContent(
            ResourceLocation id,
            MaterialContentPlanner planner,
            Predicate<String> installed
    ) {
        checkName(id);
        return planner.plan(id, parts(), installed);
    }

    /**
     * An unnamed material accepts any ID, a named one only its own, so mod:copper planned as
     * mod:tin throws.
     */
    private void checkName(ResourceLocation id) {
        if (name.isPresent() && !name.get().equals(id)) {
            throw new IllegalArgumentException("Material name disagrees with " + id);
        }
    }

    /**
     * Reads the JSON file for id through DataLoaders and decodes it as a new material; none of
     * this instance's fields are used.
     */
    public MMDMaterial load(ResourceLocation id) {
        return new MaterialFactory().decode(
                id,
                new StringReader(DataLoaders.loadFile(id, "json", LocationType.MATERIAL))
        );
    }
}
