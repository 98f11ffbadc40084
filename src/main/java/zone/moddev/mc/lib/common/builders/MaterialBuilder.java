/*
 * Builds MMDMaterial values through a chain of setters that never change the builder they are
 * called on. Each setter copies the stored key/value map, replaces one entry and returns a new
 * builder. Getters fall back to defaults for keys that were never set. Finer setters such as
 * setItems, setHasFluid and setColor read the current selection or properties, rebuild that record
 * with one field changed, and store it through setSelection or setProperties. from() rebuilds a
 * builder from an existing material. build() requires a name and fills every other missing value
 * with its default.
 */
package zone.moddev.mc.lib.common.builders;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.api.MaterialExtensions;
import zone.moddev.mc.lib.common.types.MMDMaterial;
import zone.moddev.mc.lib.common.types.MaterialParts;
import zone.moddev.mc.lib.common.types.MaterialProperties;
import zone.moddev.mc.lib.common.types.MaterialRuntimeSettings;
import zone.moddev.mc.lib.common.types.MaterialSelection;
import zone.moddev.mc.lib.common.types.PartSelection;
import zone.moddev.mc.lib.common.types.TypeSelection;

/** Immutable material builder; every setter returns a new builder holding a copy of the values. */
public final class MaterialBuilder extends Builder<MMDMaterial, MaterialBuilder> {

    /**
     * Shared empty starting point returned by create(); no setter alters it, so every chain begins
     * with no values set.
     */
    public static final MaterialBuilder INSTANCE = new MaterialBuilder(Map.of());

    /**
     * Holds only the keys that were explicitly set; absent keys mean "use the default" in the
     * getters and in build().
     */
    private final Map<Key, Object> values;

    private MaterialBuilder(Map<Key, Object> values) {
        // Map.copyOf gives an unmodifiable snapshot, so the EnumMap built in with() is not shared
        // with the new builder.
        this.values = Map.copyOf(values);
    }

    private enum Key {
        NAME,
        PARENT,
        PROPERTIES,
        SELECTION,
        EVENTS,
        RUNTIME,
    }

    public static MaterialBuilder create() {
        return INSTANCE;
    }

    /**
     * Each key is written only by setters of one fixed type (NAME and PARENT take
     * ResourceLocation, EVENTS takes a Map, and so on), so the unchecked cast matches what was
     * stored.
     */
    @SuppressWarnings("unchecked")
    private <T> T value(Key key, T fallback) {
        return (T) this.values.getOrDefault(key, fallback);
    }

    /**
     * Copies all current entries, then adds or replaces one. A null value is rejected with
     * NullPointerException, so once a key is set it cannot be cleared, only overwritten.
     */
    private MaterialBuilder with(Key key, Object value) {
        var copy = new EnumMap<Key, Object>(Key.class);
        copy.putAll(values);
        copy.put(key, Objects.requireNonNull(value));
        return new MaterialBuilder(copy);
    }

    @Override
    public MaterialBuilder setName(ResourceLocation name) {
        return with(Key.NAME, name);
    }

    @Override
    public MaterialBuilder setName(String name) {
        // The string must be a valid resource location; ResourceLocation.parse throws on malformed
        // input before anything is stored.
        return setName(ResourceLocation.parse(name));
    }

    @Override
    public ResourceLocation getRegistryName() {
        // Returns null when no name was set; build() relies on this to reject nameless materials.
        return value(Key.NAME, null);
    }

    @Override
    public MaterialBuilder setParent(ResourceLocation parent) {
        return with(Key.PARENT, parent);
    }

    public MaterialBuilder setProperties(MaterialProperties properties) {
        return with(Key.PROPERTIES, properties);
    }

    public MaterialProperties getProperties() {
        // Property setters start from this default when no properties were stored, so setColor on
        // a fresh builder keeps every other field of DEFAULT.
        return value(Key.PROPERTIES, MaterialProperties.DEFAULT);
    }

    public MaterialBuilder setSelection(MaterialSelection selection) {
        return with(Key.SELECTION, selection);
    }

    public MaterialSelection getSelection() {
        // The fallback expression runs on every call, even when a selection is stored, because it
        // is passed as an argument.
        return value(Key.SELECTION, MaterialSelection.currentDefaults());
    }

    public MaterialBuilder setParts(MaterialParts parts) {
        return setSelection(MaterialSelection.fromParts(parts));
    }

    /**
     * Parses the expression against the item parts in the current global extension snapshot. Only
     * the standard and custom item sets are replaced; blocks, entities, the fluid flag, custom
     * blocks and the fluid module are carried over from the current selection.
     */
    public MaterialBuilder setItems(String expression) {
        var s = getSelection();
        var selected = TypeSelection.parse(
                expression,
                MaterialExtensions.GLOBAL.snapshot().parts().items(),
                Set.of());
        return setSelection(new MaterialSelection(
                selected.standard(),
                s.blocks(),
                s.entities(),
                s.hasFluid(),
                selected.custom(),
                s.customBlocks(),
                s.fluidModule()));
    }

    public MaterialBuilder setItems(String... tokens) {
        // Tokens are joined with single spaces, so setItems("a", "b") is the same as setItems("a
        // b").
        return setItems(String.join(" ", tokens));
    }

    /**
     * Same as setItems but for blocks: the parsed standard and custom block sets replace the
     * stored ones, and all item, entity and fluid fields are kept.
     */
    public MaterialBuilder setBlocks(String expression) {
        var s = getSelection();
        var selected = TypeSelection.parse(
                expression,
                MaterialExtensions.GLOBAL.snapshot().parts().blocks(),
                Set.of());
        return setSelection(new MaterialSelection(
                s.items(),
                selected.standard(),
                s.entities(),
                s.hasFluid(),
                s.customItems(),
                selected.custom(),
                s.fluidModule()));
    }

    public MaterialBuilder setBlocks(String... tokens) {
        return setBlocks(String.join(" ", tokens));
    }

    public MaterialBuilder setEntities(String expression) {
        var s = getSelection();
        // Entities have no custom set, so only the entity field is replaced, using
        // PartSelection.parse against the global entity parts.
        return setSelection(new MaterialSelection(
                s.items(),
                s.blocks(),
                PartSelection.parse(expression, MaterialExtensions.GLOBAL.snapshot().parts().entities()),
                s.hasFluid(),
                s.customItems(),
                s.customBlocks(),
                s.fluidModule()));
    }

    public MaterialBuilder setEntities(String... tokens) {
        return setEntities(String.join(" ", tokens));
    }

    /**
     * Changes only the fluid flag; a previously chosen fluid module stays stored even when the
     * flag is turned off.
     */
    public MaterialBuilder setHasFluid(boolean enabled) {
        var s = getSelection();
        return setSelection(new MaterialSelection(
                s.items(),
                s.blocks(),
                s.entities(),
                enabled,
                s.customItems(),
                s.customBlocks(),
                s.fluidModule()));
    }

    /**
     * Choosing a fluid module also turns the fluid flag on, so this call alone is enough to
     * request a fluid.
     */
    public MaterialBuilder setFluidModule(ResourceLocation id) {
        var s = getSelection();
        return setSelection(new MaterialSelection(
                s.items(),
                s.blocks(),
                s.entities(),
                true,
                s.customItems(),
                s.customBlocks(),
                id));
    }

    /**
     * Read-modify-write over the current (or default) properties. Every property setter below
     * builds a new MaterialProperties with exactly one field replaced.
     */
    private MaterialBuilder edit(Function<MaterialProperties, MaterialProperties> operation) {
        return setProperties(operation.apply(getProperties()));
    }

    public MaterialBuilder setType(String type) {
        return edit(p -> new MaterialProperties(
                type,
                p.color(),
                p.hardness(),
                p.strength(),
                p.magic(),
                p.damage(),
                p.harvestTags(),
                p.special()));
    }

    public MaterialBuilder setColor(int argb) {
        return edit(p -> new MaterialProperties(
                p.type(),
                argb,
                p.hardness(),
                p.strength(),
                p.magic(),
                p.damage(),
                p.harvestTags(),
                p.special()));
    }

    public MaterialBuilder setHardness(double hardness) {
        return edit(p -> new MaterialProperties(
                p.type(),
                p.color(),
                hardness,
                p.strength(),
                p.magic(),
                p.damage(),
                p.harvestTags(),
                p.special()));
    }

    public MaterialBuilder setStrength(double strength) {
        return edit(p -> new MaterialProperties(
                p.type(),
                p.color(),
                p.hardness(),
                strength,
                p.magic(),
                p.damage(),
                p.harvestTags(),
                p.special()));
    }

    public MaterialBuilder setMagic(double magic) {
        return edit(p -> new MaterialProperties(
                p.type(),
                p.color(),
                p.hardness(),
                p.strength(),
                magic,
                p.damage(),
                p.harvestTags(),
                p.special()));
    }

    public MaterialBuilder setDamage(double damage) {
        return edit(p -> new MaterialProperties(
                p.type(),
                p.color(),
                p.hardness(),
                p.strength(),
                p.magic(),
                damage,
                p.harvestTags(),
                p.special()));
    }

    public MaterialBuilder setHarvestTags(Set<ResourceLocation> tags) {
        return edit(p -> new MaterialProperties(
                p.type(),
                p.color(),
                p.hardness(),
                p.strength(),
                p.magic(),
                p.damage(),
                tags,
                p.special()));
    }

    public MaterialBuilder setSpecial(Map<String, Double> special) {
        return edit(p -> new MaterialProperties(
                p.type(),
                p.color(),
                p.hardness(),
                p.strength(),
                p.magic(),
                p.damage(),
                p.harvestTags(),
                special));
    }

    @Override
    public MaterialBuilder setEventMap(Map<String, ResourceLocation> events) {
        // The blank check runs before the copy, so a blank name fails with
        // IllegalArgumentException. Map.copyOf then takes a snapshot, so later edits to the
        // caller's map do not reach the builder, and it rejects null keys or values.
        if (events.keySet().stream().anyMatch(String::isBlank))
            throw new IllegalArgumentException("Event name must not be blank");
        return with(Key.EVENTS, Map.copyOf(events));
    }

    public MaterialBuilder setRuntime(MaterialRuntimeSettings settings) {
        return with(Key.RUNTIME, settings);
    }

    /**
     * Copies properties, selection, events and runtime unconditionally. Because setEventMap
     * validates again, a material whose event map has a blank name cannot be copied.
     */
    public static MaterialBuilder from(MMDMaterial material) {
        var builder = create()
                .setProperties(material.properties())
                .setSelection(material.selection())
                .setEventMap(material.events())
                .setRuntime(material.runtime());
        // Name and parent are optional on the material and with() rejects null, so they are set
        // only when present.
        if (material.name().isPresent()) builder = builder.setName(material.name().get());
        if (material.parent().isPresent()) builder = builder.setParent(material.parent().get());
        return builder;
    }

    @Override
    public MMDMaterial build() {
        // Only the name is mandatory. Parent becomes an empty Optional when unset, and events,
        // runtime, properties and selection fall back to their defaults.
        if (getRegistryName() == null) throw new IllegalStateException("Material needs a name");
        return new MMDMaterial(
                Optional.of(getRegistryName()),
                Optional.ofNullable(value(Key.PARENT, null)),
                getProperties(),
                getSelection(),
                value(Key.EVENTS, Map.of()),
                value(Key.RUNTIME, MaterialRuntimeSettings.DEFAULT));
    }
}
