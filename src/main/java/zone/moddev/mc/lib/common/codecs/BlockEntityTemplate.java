/*
 * Decodes a block-entity declaration that holds a required factory ID and factory data, which
 * defaults to FactoryData.EMPTY when factory_data is absent. bind turns it into an MMDBlockEntity
 * for a given block, so one decoded template can serve several blocks.
 */
package zone.moddev.mc.lib.common.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.common.types.FactoryData;
import zone.moddev.mc.lib.common.types.MMDBlock;
import zone.moddev.mc.lib.common.types.MMDBlockEntity;

/** Codec-backed block-entity declaration bound to a block ID. */
public record BlockEntityTemplate(ResourceLocation factory, FactoryData factoryData) {
    /** JSON codec. */
    public static final Codec<BlockEntityTemplate> CODEC = RecordCodecBuilder.create(i -> i.group(
        ResourceLocation.CODEC.fieldOf("factory").forGetter(BlockEntityTemplate::factory),
        FactoryData.CODEC.optionalFieldOf("factory_data", FactoryData.EMPTY)
            .forGetter(BlockEntityTemplate::factoryData)
    ).apply(i, BlockEntityTemplate::new));

    /** Rejects null components. */
    public BlockEntityTemplate {
        // A null factory throws NullPointerException here, whether the template came from the
        // codec or was built directly.
        Objects.requireNonNull(factory);
        Objects.requireNonNull(factoryData);
    }

    /** Binds the definition to a block's registry name. */
    public MMDBlockEntity bind(MMDBlock block) {
        // The block's name fills both the first and third constructor arguments, and the factory
        // and its data are passed through unchanged.
        return new MMDBlockEntity(block.name(), block.material(), block.name(), factory, factoryData);
    }
}
