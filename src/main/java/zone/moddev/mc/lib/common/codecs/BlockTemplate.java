/*
 * Describes a block as decoded from JSON and converts it into a BlockBuilder. FIELDS reads the raw
 * fields with defaults: type "block", default properties, empty tags and events, and has_item
 * true. CODEC wraps FIELDS with validation that first rejects an item template when has_item is
 * false. It then runs toBuilder, so any IllegalArgumentException from the builder becomes a decode
 * error instead of surfacing later.
 */
package zone.moddev.mc.lib.common.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.common.builders.BlockBuilder;
import zone.moddev.mc.lib.common.types.MMDBlock;

/** Block JSON template; name and parent are optional. */
public record BlockTemplate(
    Optional<ResourceLocation> name,
    Optional<ResourceLocation> parent,
    String type,
    MMDBlock.Properties properties,
    Set<ResourceLocation> tags,
    Map<String, ResourceLocation> events,
    boolean hasItem,
    Optional<ItemTemplate> item
) {
    /** Defensively copies decoded collections. */
    public BlockTemplate {
        // Set.copyOf and Map.copyOf give unmodifiable copies and throw NullPointerException on a
        // null collection, element, key or value.
        tags = Set.copyOf(tags);
        events = Map.copyOf(events);
    }

    /**
     * Tags are read as a JSON list and collapsed to a set, so duplicate entries merge. They are
     * written back sorted, which gives a stable order no matter how the set iterates.
     */
    private static final Codec<Set<ResourceLocation>> TAGS = ResourceLocation.CODEC.listOf()
        .xmap(Set::copyOf, tags -> tags.stream().sorted().toList());

    /**
     * Every field is optional, so an empty JSON object decodes to a plain "block" type with an
     * item and no tags or events.
     */
    private static final Codec<BlockTemplate> FIELDS = RecordCodecBuilder.create(i -> i.group(
        ResourceLocation.CODEC.optionalFieldOf("name").forGetter(BlockTemplate::name),
        ResourceLocation.CODEC.optionalFieldOf("parent").forGetter(BlockTemplate::parent),
        Codec.STRING.optionalFieldOf("type", "block").forGetter(BlockTemplate::type),
        MMDBlock.Properties.CODEC.optionalFieldOf("properties", MMDBlock.Properties.DEFAULT)
            .forGetter(BlockTemplate::properties),
        TAGS.optionalFieldOf("tags", Set.of()).forGetter(BlockTemplate::tags),
        Codec.unboundedMap(Codec.STRING, ResourceLocation.CODEC).optionalFieldOf("events", Map.of())
            .forGetter(BlockTemplate::events),
        Codec.BOOL.optionalFieldOf("has_item", true).forGetter(BlockTemplate::hasItem),
        ItemTemplate.CODEC.optionalFieldOf("item").forGetter(BlockTemplate::item)
    ).apply(i, BlockTemplate::new));

    /** JSON codec that rejects impossible item configuration. */
    public static final Codec<BlockTemplate> CODEC = FIELDS.validate(template -> {
        // An item template only makes sense when the block gets an item, so has_item false
        // together with an item object fails here, before the builder is consulted.
        if (!template.hasItem && template.item.isPresent()) {
            return DataResult.error(() -> "Cannot combine has_item=false with an item template");
        }
        // The builder is built only to run its checks and is then discarded.
        try {
            template.toBuilder();
            return DataResult.success(template);
        } catch (IllegalArgumentException ex) {
            return DataResult.error(ex::getMessage);
        }
    });

    /** Converts this template to a builder. */
    public BlockBuilder toBuilder() {
        // Values that are always present are set first, then the optional ones below.
        BlockBuilder b = BlockBuilder.create()
            .setType(type)
            .setProperties(properties)
            .setBlockTags(tags)
            .setEventMap(events)
            .setHasItem(hasItem);
        // Name and parent are set only when present and are otherwise left unset on the builder.
        if (name.isPresent()) b = b.setName(name.get());
        if (parent.isPresent()) b = b.setParent(parent.get());
        // The nested item template becomes its own ItemBuilder, so its checks also run during this
        // conversion.
        if (item.isPresent()) b = b.setItemTemplate(item.get().toBuilder());
        return b;
    }
}
