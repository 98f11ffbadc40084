/*
 * Turns a material name and a part selection into a MaterialContentPlan holding item, block,
 * block-entity, entity and fluid definitions. A planner holds one template builder per part for
 * each content kind, plus one fluid template. The public constructor fills these from the bundled
 * module catalog. The with…Template methods return new planners with one template replaced and
 * leave the receiver unchanged. plan walks the selected parts in sorted order, skips unavailable
 * ones, and builds each definition from its template, specialized with forMaterial for the given
 * material.
 */
package zone.moddev.mc.lib.common.builders;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

import zone.moddev.mc.lib.common.modules.ModuleCatalog;
import zone.moddev.mc.lib.common.types.MMDBlock;
import zone.moddev.mc.lib.common.types.MMDBlockEntity;
import zone.moddev.mc.lib.common.types.MMDEntity;
import zone.moddev.mc.lib.common.types.MMDItem;
import zone.moddev.mc.lib.common.types.MaterialContentPlan;
import zone.moddev.mc.lib.common.types.MaterialPart;
import zone.moddev.mc.lib.common.types.MaterialParts;

/** Plans item, block, entity and fluid definitions for a material from builder templates. */
public final class MaterialContentPlanner {
    /**
     * Keyed by the part each template serves. Item parts look here, and every non-item part looks
     * in blocks.
     */
    private final Map<MaterialPart, ItemBuilder> items;
    private final Map<MaterialPart, BlockBuilder> blocks;
    private final Map<MaterialPart, EntityBuilder> entities;
    private final FluidBuilder fluid;

    public MaterialContentPlanner() {
        var items = new HashMap<MaterialPart, ItemBuilder>();
        var blocks = new HashMap<MaterialPart, BlockBuilder>();
        var entities = new HashMap<MaterialPart, EntityBuilder>();
        var modules = ModuleCatalog.bundled();
        modules.items().forEach((id, module) ->
                items.put(module.definition(id), module.template().toBuilder().setType(module.factory().toString())));
        modules.blocks().forEach((id, module) ->
                blocks.put(module.definition(id), module.template().toBuilder().setType(module.factory().toString())));
        // Every bundled entity part must provide an entity factory; orElseThrow makes construction
        // fail with NoSuchElementException otherwise.
        for (var part : modules.parts().entities())
            entities.put(
                    part,
                    EntityBuilder.create()
                            .setFactory(part.entityFactory().orElseThrow())
                            .setFactoryData(part.metadata().entityData()));
        this.items = Map.copyOf(items);
        this.blocks = Map.copyOf(blocks);
        this.entities = Map.copyOf(entities);
        // The first bundled fluid module serves as the default fluid template
        var fluidEntry =
                modules.fluids().entrySet().iterator().next();
        this.fluid = fluidEntry
                .getValue()
                .template()
                .toBuilder()
                .setName(fluidEntry.getKey())
                .setFactory(fluidEntry.getValue().factory())
                .setFactoryData(fluidEntry.getValue().factoryData());
    }

    /**
     * Used by the with… methods. The maps are copied again into unmodifiable form, and a null
     * fluid template is rejected.
     */
    private MaterialContentPlanner(
            Map<MaterialPart, ItemBuilder> items,
            Map<MaterialPart, BlockBuilder> blocks,
            Map<MaterialPart, EntityBuilder> entities,
            FluidBuilder fluid) {
        this.items = Map.copyOf(items);
        this.blocks = Map.copyOf(blocks);
        this.entities = Map.copyOf(entities);
        this.fluid = Objects.requireNonNull(fluid);
    }

    public MaterialContentPlanner withItemTemplate(MaterialPart part, ItemBuilder template) {
        // Item templates are accepted only for ITEM parts, matching the lookup rule in plan.
        if (part.kind() != MaterialPart.Kind.ITEM)
            throw new IllegalArgumentException("Use the block template for " + part);
        var copy = new HashMap<MaterialPart, ItemBuilder>();
        copy.putAll(items);
        copy.put(part, Objects.requireNonNull(template));
        return new MaterialContentPlanner(copy, blocks, entities, fluid);
    }

    public MaterialContentPlanner withBlockTemplate(MaterialPart part, BlockBuilder template) {
        // Any non-ITEM kind counts as a block part here.
        if (part.kind() == MaterialPart.Kind.ITEM)
            throw new IllegalArgumentException("Not a block part: " + part);
        var copy = new HashMap<MaterialPart, BlockBuilder>();
        copy.putAll(blocks);
        copy.put(part, Objects.requireNonNull(template));
        return new MaterialContentPlanner(items, copy, entities, fluid);
    }

    public MaterialContentPlanner withEntityTemplate(MaterialPart part, EntityBuilder template) {
        // Entity templates are accepted only for parts that plan will actually build an entity
        // for.
        if (!part.needsEntity())
            throw new IllegalArgumentException("No standard entity companion for " + part);
        var copy = new HashMap<MaterialPart, EntityBuilder>();
        copy.putAll(entities);
        copy.put(part, Objects.requireNonNull(template));
        return new MaterialContentPlanner(items, blocks, copy, fluid);
    }

    public MaterialContentPlanner withFluidTemplate(FluidBuilder template) {
        return new MaterialContentPlanner(items, blocks, entities, template);
    }

    public MaterialContentPlan plan(ResourceLocation material, MaterialParts selection) {
        // The default installation check asks the mod loader's ModList whether each mod id is
        // loaded.
        return plan(material, selection, modId -> ModList.get().isLoaded(modId));
    }

    public MaterialContentPlan plan(
            ResourceLocation material, MaterialParts selection, Predicate<String> installed) {
        // By default a part is available when part.available reports true for the given
        // installation check.
        return plan(material, selection, installed, part -> part.available(installed));
    }

    public MaterialContentPlan plan(
            ResourceLocation material,
            MaterialParts selection,
            Predicate<String> installed,
            Predicate<MaterialPart> available) {
        Objects.requireNonNull(material);
        Objects.requireNonNull(selection);
        Objects.requireNonNull(installed);

        var itemDefinitions = new HashMap<MaterialPart, MMDItem>();
        var blockDefinitions = new HashMap<MaterialPart, MMDBlock>();
        var entityDefinitions = new HashMap<MaterialPart, MMDEntity>();
        var blockEntities = new HashMap<MaterialPart, MMDBlockEntity>();

        // Sorting gives a fixed build order regardless of the selection's set order; parts failing
        // the availability test are skipped without error.
        for (var part : selection.parts().stream().sorted().toList()) {
            if (!available.test(part)) continue;
            // When the part's metadata derives a name from the material path, the registry id uses
            // the material's namespace. For example, if name yields "x_ingot" for material "ns:x",
            // the id becomes "ns:x_ingot". When no name is derived, the name chosen by forMaterial
            // stands.
            var id = part.metadata()
                    .name(material.getPath())
                    .map(path -> ResourceLocation.fromNamespaceAndPath(material.getNamespace(), path));
            if (part.kind() == MaterialPart.Kind.ITEM) {
                var item = requireTemplate(items, part).setName(part.templateId()).forMaterial(material);
                itemDefinitions.put(
                        part,
                        id.map(item::setRegistryName).orElse(item).build());
            } else {
                // A selected non-item part with no block template makes requireTemplate throw,
                // which aborts the whole plan.
                var builder = requireTemplate(blocks, part).setName(part.templateId()).forMaterial(material);
                var block = id.map(builder::setRegistryName).orElse(builder).build();
                blockDefinitions.put(part, block);
                part.metadata()
                        .blockEntity()
                        .ifPresent(template -> blockEntities.put(part, template.bind(block)));
                // A block that carries an item also contributes that item under the block's part,
                // so item definitions can come from either branch.
                if (block.item() != null) itemDefinitions.put(part, block.item());
            }
            if (part.needsEntity()) {
                entityDefinitions.put(
                        part,
                        requireTemplate(entities, part)
                                .setName(part.templateId())
                                .forMaterial(material)
                                .build());
            }
        }

        // The fluid is planned only when the selection asks for one; otherwise the plan receives
        // null for the fluid definition.
        var fluidDefinition = selection.hasFluid()
                ? fluid.forMaterial(material).build()
                : null;
        return new MaterialContentPlan(
                material,
                itemDefinitions,
                blockDefinitions,
                entityDefinitions,
                fluidDefinition,
                Map.of(),
                Map.of(),
                blockEntities);
    }

    /**
     * Turns a missing template into an IllegalArgumentException naming the part, instead of a null
     * reaching the builder calls.
     */
    private static <T> T requireTemplate(Map<MaterialPart, T> templates, MaterialPart part) {
        var template = templates.get(part);
        if (template == null)
            throw new IllegalArgumentException(
                    "No template configured for material part: " + part);
        return template;
    }
}
