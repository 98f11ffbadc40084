/*
 * Builds immutable block definitions (MMDBlock) from a reusable template. Each setter returns a
 * new BlockBuilder holding a copied enum-keyed map, so one template can be bound to many materials
 * without being changed. Values are read back through value() with per-key fallbacks. build()
 * turns them into an MMDBlock and also builds a companion item unless item creation was switched
 * off. Physical properties are held as one MMDBlock.Properties record, which each property setter
 * replaces as a whole. Start from create() and set a name, then either call forMaterial() followed
 * by build(), or call buildFor().
 */
package zone.moddev.mc.lib.common.builders;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.common.types.MMDBlock;
import zone.moddev.mc.lib.common.types.MMDItem;

public final class BlockBuilder extends Builder<MMDBlock, BlockBuilder> {

    /**
     * Empty shared starting point. Sharing one instance works because no builder is ever mutated.
     */
    public static final BlockBuilder INSTANCE = new BlockBuilder(Map.of());

    private enum Key {
        NAME,
        REGISTRY_NAME,
        MATERIAL,
        PARENT,
        TYPE,
        PROPERTIES,
        TAGS,
        EVENTS,
        HAS_ITEM,
        ITEM
    }

    /**
     * Unmodifiable. An absent key means "not set" and is resolved to a fallback at read time, so
     * null is never stored.
     */
    private final Map<Key, Object> values;

    private BlockBuilder(Map<Key, Object> values) {
        this.values = Map.copyOf(values);
    }

    public static BlockBuilder create() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    private <T> T value(Key key, T fallback) {
        // The cast is unchecked. If a key is read as a different type than its setter stored,
        // ClassCastException appears only where the caller uses the result.
        return (T) this.values.getOrDefault(key, fallback);
    }

    // Builders are immutable: every change yields a new builder with the updated value.
    private BlockBuilder with(Key key, Object value) {
        EnumMap<Key, Object> copy = new EnumMap<>(Key.class);
        copy.putAll(this.values);
        // Null values are rejected here, with the key name as the message, so getOrDefault
        // fallbacks stay the only source of absent values.
        copy.put(key, Objects.requireNonNull(value, key.name()));
        return new BlockBuilder(copy);
    }

    @Override
    public BlockBuilder setName(ResourceLocation name) {
        return with(Key.NAME, name);
    }

    @Override
    public BlockBuilder setName(String name) {
        // A malformed string makes ResourceLocation.parse throw, and that exception reaches the
        // caller.
        return setName(ResourceLocation.parse(name));
    }

    public ResourceLocation getTemplateName() {
        return value(Key.NAME, null);
    }

    public ResourceLocation getMaterialName() {
        return value(Key.MATERIAL, null);
    }

    public BlockBuilder forMaterial(ResourceLocation material) {
        return with(Key.MATERIAL, material);
    }

    public BlockBuilder forMaterial(String material) {
        return forMaterial(ResourceLocation.parse(material));
    }

    public BlockBuilder setRegistryName(ResourceLocation id) {
        return with(Key.REGISTRY_NAME, id);
    }

    @Override
    public ResourceLocation getRegistryName() {
        // An explicitly set registry name overrides the derived one.
        if (this.values.containsKey(Key.REGISTRY_NAME))
            return value(Key.REGISTRY_NAME, null);
        ResourceLocation material = getMaterialName();
        ResourceLocation template = getTemplateName();
        // Otherwise the name uses the material's namespace and joins the material path and
        // template path. For example, material mmd:copper with template mmd:ore gives
        // mmd:copper_ore. The template's namespace is dropped, and the result is null until both
        // are set.
        return material == null || template == null ? null : ResourceLocation.fromNamespaceAndPath(
                material.getNamespace(), material.getPath() + "_" + template.getPath()
        );
    }

    @Override
    public BlockBuilder setParent(ResourceLocation parent) {
        return with(Key.PARENT, parent);
    }

    public BlockBuilder setType(String type) {
        // Checked here rather than in build(), so a null or blank type fails at the call that
        // supplied it.
        if (type == null || type.isBlank())
            throw new IllegalArgumentException("Block type must not be blank");
        return with(Key.TYPE, type);
    }

    public BlockBuilder setProperties(MMDBlock.Properties properties) {
        return with(Key.PROPERTIES, properties);
    }

    public MMDBlock.Properties getProperties() {
        // Unset properties fall back to MMDBlock.Properties.DEFAULT, so the property setters
        // always have a base record to copy from.
        return value(Key.PROPERTIES, MMDBlock.Properties.DEFAULT);
    }

    private BlockBuilder edit(Function<MMDBlock.Properties, MMDBlock.Properties> change) {
        // Read-modify-write against this builder's properties. The result goes through
        // setProperties, so the change lands in a new builder.
        return setProperties(change.apply(getProperties()));
    }

    public BlockBuilder setStrength(float hardness, float resistance) {
        // Each property setter rebuilds the full record and copies every other field from the
        // current one. Adding a field to Properties means updating all of these constructor calls.
        return edit(p -> new MMDBlock.Properties(hardness, resistance, p.friction(), p.speedFactor(), p.jumpFactor(),
                p.lightLevel(), p.requiresCorrectTool(), p.collision(), p.occlusion(), p.randomTicks(), p.replaceable(),
                p.sound(), p.mapColor()));
    }

    public BlockBuilder setHardness(float hardness) {
        // Keeps the current blast resistance. For example, a resistance of 6 stays 6 while only
        // the hardness changes.
        return setStrength(hardness, getProperties().blastResistance());
    }

    public BlockBuilder setBlastResistance(float resistance) {
        return setStrength(getProperties().hardness(), resistance);
    }

    public BlockBuilder setFriction(float friction) {
        return edit(p -> new MMDBlock.Properties(p.hardness(), p.blastResistance(), friction, p.speedFactor(),
                p.jumpFactor(), p.lightLevel(), p.requiresCorrectTool(), p.collision(), p.occlusion(),
                p.randomTicks(), p.replaceable(), p.sound(), p.mapColor()));
    }

    public BlockBuilder setSpeedFactor(float speed) {
        return edit(p -> new MMDBlock.Properties(p.hardness(), p.blastResistance(), p.friction(), speed,
                p.jumpFactor(), p.lightLevel(), p.requiresCorrectTool(), p.collision(), p.occlusion(),
                p.randomTicks(), p.replaceable(), p.sound(), p.mapColor()));
    }

    public BlockBuilder setJumpFactor(float jump) {
        return edit(p -> new MMDBlock.Properties(p.hardness(), p.blastResistance(), p.friction(), p.speedFactor(),
                jump, p.lightLevel(), p.requiresCorrectTool(), p.collision(), p.occlusion(),
                p.randomTicks(), p.replaceable(), p.sound(), p.mapColor()));
    }

    public BlockBuilder setLightLevel(int light) {
        return edit(p -> new MMDBlock.Properties(p.hardness(), p.blastResistance(), p.friction(), p.speedFactor(),
                p.jumpFactor(), light, p.requiresCorrectTool(), p.collision(), p.occlusion(),
                p.randomTicks(), p.replaceable(), p.sound(), p.mapColor()));
    }

    public BlockBuilder setRequiresCorrectToolForDrops(boolean required) {
        return edit(p -> new MMDBlock.Properties(p.hardness(), p.blastResistance(), p.friction(), p.speedFactor(),
                p.jumpFactor(), p.lightLevel(), required, p.collision(), p.occlusion(), p.randomTicks(),
                p.replaceable(), p.sound(), p.mapColor()));
    }

    public BlockBuilder setCollision(boolean collision) {
        return edit(p -> new MMDBlock.Properties(p.hardness(), p.blastResistance(), p.friction(), p.speedFactor(),
                p.jumpFactor(), p.lightLevel(), p.requiresCorrectTool(), collision, p.occlusion(),
                p.randomTicks(), p.replaceable(), p.sound(), p.mapColor()));
    }

    public BlockBuilder setOcclusion(boolean occlusion) {
        return edit(p -> new MMDBlock.Properties(p.hardness(), p.blastResistance(), p.friction(), p.speedFactor(),
                p.jumpFactor(), p.lightLevel(), p.requiresCorrectTool(), p.collision(), occlusion,
                p.randomTicks(), p.replaceable(), p.sound(), p.mapColor()));
    }

    public BlockBuilder setRandomTicks(boolean ticks) {
        return edit(p -> new MMDBlock.Properties(p.hardness(), p.blastResistance(), p.friction(), p.speedFactor(),
                p.jumpFactor(), p.lightLevel(), p.requiresCorrectTool(), p.collision(), p.occlusion(),
                ticks, p.replaceable(), p.sound(), p.mapColor()));
    }

    public BlockBuilder setReplaceable(boolean replaceable) {
        return edit(p -> new MMDBlock.Properties(p.hardness(), p.blastResistance(), p.friction(), p.speedFactor(),
                p.jumpFactor(), p.lightLevel(), p.requiresCorrectTool(), p.collision(), p.occlusion(),
                p.randomTicks(), replaceable, p.sound(), p.mapColor()));
    }

    public BlockBuilder setSound(String sound) {
        return edit(p -> new MMDBlock.Properties(p.hardness(), p.blastResistance(), p.friction(), p.speedFactor(),
                p.jumpFactor(), p.lightLevel(), p.requiresCorrectTool(), p.collision(), p.occlusion(),
                p.randomTicks(), p.replaceable(), sound, p.mapColor()));
    }

    public BlockBuilder setMapColor(String color) {
        return edit(p -> new MMDBlock.Properties(p.hardness(), p.blastResistance(), p.friction(), p.speedFactor(),
                p.jumpFactor(), p.lightLevel(), p.requiresCorrectTool(), p.collision(), p.occlusion(),
                p.randomTicks(), p.replaceable(), p.sound(), color));
    }

    public BlockBuilder setBlockTags(Set<ResourceLocation> tags) {
        // Takes a snapshot copy, so later changes to the caller's set don't reach the builder.
        // Null elements throw NullPointerException.
        return with(Key.TAGS, Set.copyOf(tags));
    }

    @Override
    public BlockBuilder setEventMap(Map<String, ResourceLocation> events) {
        // Validates every entry before storing anything. A blank event name throws
        // IllegalArgumentException, and a null name or action throws NullPointerException.
        events.forEach((event, action) -> {
            if (event.isBlank()) throw new IllegalArgumentException("Event name must not be blank");
            Objects.requireNonNull(action);
        });
        return with(Key.EVENTS, Map.copyOf(events));
    }

    public BlockBuilder setHasItem(boolean enabled) {
        return with(Key.HAS_ITEM, enabled);
    }

    public BlockBuilder setItemTemplate(ItemBuilder item) {
        // Storing an item template also turns item creation back on, undoing an earlier
        // setHasItem(false).
        return with(Key.ITEM, item).setHasItem(true);
    }

    public MMDBlock buildFor(ResourceLocation material) {
        // Binds the material on a new builder, so this template stays unbound and can be reused
        // for the next material.
        return forMaterial(material).build();
    }

    @Override
    public MMDBlock build() {
        if (getTemplateName() == null) throw new IllegalStateException("Block template needs a name");
        if (getMaterialName() == null) throw new IllegalStateException("Block template must be bound to a material");
        // Item creation defaults to on. The stored item template, or a fresh ItemBuilder, gets the
        // block's name, material and registry name, so the item always shares the block's registry
        // name.
        MMDItem item = value(Key.HAS_ITEM, true)
                ? value(Key.ITEM, ItemBuilder.create()).setName(getTemplateName()).forMaterial(getMaterialName())
                .setRegistryName(getRegistryName()).build()
                : null;
        // Unset fields take defaults here: no parent, type "block", no tags and no events.
        return new MMDBlock(
                getRegistryName(), getTemplateName(), getMaterialName(), value(Key.PARENT, null),
                value(Key.TYPE, "block"), getProperties(), value(Key.TAGS, Set.of()),
                value(Key.EVENTS, Map.of()), item
        );
    }
}
