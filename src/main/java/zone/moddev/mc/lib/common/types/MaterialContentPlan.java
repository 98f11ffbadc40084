/*
 * Collects everything planned for one material: items, blocks, entities and block entities keyed
 * by part, an optional fluid, and extra items and blocks keyed by ID. The constructor freezes
 * every map and checks that each block entity sits on a selected block of the same material. The
 * definition methods then flatten the plan into one map per registry type, adding the fluid's
 * block and bucket. They throw when two different definitions share one name.
 */
package zone.moddev.mc.lib.common.types;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

public record MaterialContentPlan(
        ResourceLocation material,
        Map<MaterialPart, MMDItem> items,
        Map<MaterialPart, MMDBlock> blocks,
        Map<MaterialPart, MMDEntity> entities,
        MMDFluid fluid,
        Map<ResourceLocation, MMDItem> extraItems,
        Map<ResourceLocation, MMDBlock> extraBlocks,
        Map<MaterialPart, MMDBlockEntity> blockEntities
) {
    /**
     * Plan with no extra items, extra blocks or block entities.
     */
    public MaterialContentPlan(
            ResourceLocation material,
            Map<MaterialPart, MMDItem> items,
            Map<MaterialPart, MMDBlock> blocks,
            Map<MaterialPart, MMDEntity> entities,
            MMDFluid fluid
    ) {
        this(material, items, blocks, entities, fluid, Map.of(), Map.of());
    }

    public MaterialContentPlan(
            ResourceLocation material,
            Map<MaterialPart, MMDItem> items,
            Map<MaterialPart, MMDBlock> blocks,
            Map<MaterialPart, MMDEntity> entities,
            MMDFluid fluid,
            Map<ResourceLocation, MMDItem> extraItems,
            Map<ResourceLocation, MMDBlock> extraBlocks
    ) {
        this(material, items, blocks, entities, fluid, extraItems, extraBlocks, Map.of());
    }

    /**
     * fluid is not null-checked; null means no fluid is planned.
     */
    public MaterialContentPlan {
        Objects.requireNonNull(material);
        items = Map.copyOf(items);
        blocks = Map.copyOf(blocks);
        entities = Map.copyOf(entities);
        blockEntities = Map.copyOf(blockEntities);
        // Runs after blocks is copied, so it reads the frozen map; the same part key needs a block
        // whose name equals the entity's block, and the entity's material must equal this plan's.
        for (var entry : blockEntities.entrySet()) {
            var block = blocks.get(entry.getKey());
            var entity = entry.getValue();
            if (block == null
                    || !entity.block().equals(block.name())
                    || !entity.material().equals(material)) {
                throw new IllegalArgumentException(
                        "Block entity must belong to a selected block and material: " + entity.name()
                );
            }
        }
        extraItems = Map.copyOf(extraItems);
        extraBlocks = Map.copyOf(extraBlocks);
    }

    /**
     * Part items go in first, then extras, then the fluid bucket; an equal duplicate is kept once,
     * and a different definition under the same name throws.
     */
    public Map<ResourceLocation, MMDItem> itemDefinitions() {
        var result = definitions(items.values(), extraItems.values(), MMDItem::name);
        if (fluid != null && fluid.bucket() != null) {
            putDefinition(result, fluid.bucket().name(), fluid.bucket());
        }
        // Map.copyOf returns an immutable map that does not keep the LinkedHashMap's insertion
        // order.
        return Map.copyOf(result);
    }

    public Map<ResourceLocation, MMDBlock> blockDefinitions() {
        var result = definitions(blocks.values(), extraBlocks.values(), MMDBlock::name);
        if (fluid != null && fluid.block() != null) {
            putDefinition(result, fluid.block().name(), fluid.block());
        }
        return Map.copyOf(result);
    }

    public Map<ResourceLocation, MMDBlockEntity> blockEntityDefinitions() {
        return Map.copyOf(definitions(blockEntities.values(), List.of(), MMDBlockEntity::name));
    }

    private static <T> Map<ResourceLocation, T> definitions(
            Collection<T> primary,
            Collection<T> compatibility,
            Function<T, ResourceLocation> name
    ) {
        var result = new LinkedHashMap<ResourceLocation, T>();
        primary.forEach(value -> putDefinition(result, name.apply(value), value));
        compatibility.forEach(value -> putDefinition(result, name.apply(value), value));
        return result;
    }

    private static <T> void putDefinition(
            Map<ResourceLocation, T> result,
            ResourceLocation name,
            T definition
    ) {
        // putIfAbsent keeps the first value, so a part item and an extra item both named
        // mod:tin_ingot pass only if the two records are equal.
        var previous = result.putIfAbsent(name, definition);
        if (previous != null && !previous.equals(definition)) {
            throw new IllegalArgumentException("Conflicting definitions: " + name);
        }
    }
}
