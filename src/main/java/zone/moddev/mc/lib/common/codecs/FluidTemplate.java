/*
 * Describes a fluid from JSON, with optional nested block and bucket templates, and converts it
 * into a FluidBuilder. FIELDS fills a default for every field: default type, flow and appearance
 * properties, block and bucket both enabled, and no events. Nested block and bucket objects are
 * decoded with BlockTemplate.CODEC and ItemTemplate.CODEC, so their own validation runs first.
 * CODEC then checks that no settings are given for a disabled block or bucket and that the block
 * has no item of its own. Finally it runs toBuilder, so builder errors become decode errors.
 */
package zone.moddev.mc.lib.common.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.common.builders.FluidBuilder;
import zone.moddev.mc.lib.common.types.MMDFluid;

/** Fluid JSON template; name and parent are optional. */
public record FluidTemplate(
    Optional<ResourceLocation> name,
    Optional<ResourceLocation> parent,
    MMDFluid.TypeProperties typeProperties,
    MMDFluid.FlowProperties flowProperties,
    MMDFluid.Appearance appearance,
    boolean hasBlock,
    Optional<BlockTemplate> block,
    boolean hasBucket,
    Optional<ItemTemplate> bucket,
    Map<String, ResourceLocation> events
) {
    /** Defensively copies decoded event bindings. */
    public FluidTemplate {
        // Map.copyOf gives an unmodifiable copy and throws NullPointerException on a null map, key
        // or value.
        events = Map.copyOf(events);
    }

    /**
     * A nested block object is fully validated by BlockTemplate.CODEC before the fluid-level
     * checks below see it.
     */
    private static final Codec<FluidTemplate> FIELDS = RecordCodecBuilder.create(i -> i.group(
        ResourceLocation.CODEC.optionalFieldOf("name").forGetter(FluidTemplate::name),
        ResourceLocation.CODEC.optionalFieldOf("parent").forGetter(FluidTemplate::parent),
        MMDFluid.TypeProperties.CODEC.optionalFieldOf("type_properties", MMDFluid.TypeProperties.DEFAULT)
            .forGetter(FluidTemplate::typeProperties),
        MMDFluid.FlowProperties.CODEC.optionalFieldOf("flow_properties", MMDFluid.FlowProperties.DEFAULT)
            .forGetter(FluidTemplate::flowProperties),
        MMDFluid.Appearance.CODEC.optionalFieldOf("appearance", MMDFluid.Appearance.DEFAULT)
            .forGetter(FluidTemplate::appearance),
        Codec.BOOL.optionalFieldOf("has_block", true).forGetter(FluidTemplate::hasBlock),
        BlockTemplate.CODEC.optionalFieldOf("block").forGetter(FluidTemplate::block),
        Codec.BOOL.optionalFieldOf("has_bucket", true).forGetter(FluidTemplate::hasBucket),
        ItemTemplate.CODEC.optionalFieldOf("bucket").forGetter(FluidTemplate::bucket),
        Codec.unboundedMap(Codec.STRING, ResourceLocation.CODEC).optionalFieldOf("events", Map.of())
            .forGetter(FluidTemplate::events)
    ).apply(i, FluidTemplate::new));

    /** JSON codec that rejects impossible final configuration. */
    public static final Codec<FluidTemplate> CODEC = FIELDS.validate(value -> {
        // For example, has_block false with a block object fails, while has_block false with no
        // block object passes.
        if (!value.hasBlock && value.block.isPresent()) {
            return DataResult.error(() -> "Cannot combine has_block=false with block settings");
        }
        if (!value.hasBucket && value.bucket.isPresent()) {
            return DataResult.error(() -> "Cannot combine has_bucket=false with bucket settings");
        }
        // A nested block may still leave has_item at its default of true, and only an explicit
        // item object is refused here.
        if (value.block.isPresent() && value.block.get().item().isPresent()) {
            return DataResult.error(() -> "Liquid blocks cannot declare a block item; use bucket settings");
        }
        // toBuilder also converts the nested templates, so their builder checks run again, this
        // time as part of the fluid.
        try {
            value.toBuilder();
            return DataResult.success(value);
        } catch (IllegalArgumentException ex) {
            return DataResult.error(ex::getMessage);
        }
    });

    /** Converts this template to a builder. */
    public FluidBuilder toBuilder() {
        // The two enable flags are always set, even when no nested template is given.
        FluidBuilder builder = FluidBuilder.create()
            .setTypeProperties(typeProperties)
            .setFlowProperties(flowProperties)
            .setAppearance(appearance)
            .setHasBlock(hasBlock)
            .setHasBucket(hasBucket)
            .setEventMap(events);
        if (name.isPresent()) builder = builder.setName(name.get());
        if (parent.isPresent()) builder = builder.setParent(parent.get());
        // Nested templates become their own builders and are handed to the fluid builder whole.
        if (block.isPresent()) builder = builder.setBlockTemplate(block.get().toBuilder());
        if (bucket.isPresent()) builder = builder.setBucketTemplate(bucket.get().toBuilder());
        return builder;
    }
}
