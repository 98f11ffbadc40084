/*
 * Declares the three JSON-decoded module kinds (item, block and fluid) as records. Each names a
 * factory id, an optional required mod, factory data and a builder template. Their codecs read
 * module files. For a given id, `definition` turns an item or block module into a `MaterialPart`,
 * and `builder` copies the template into a fresh builder. Block and fluid modules can also overlay
 * values taken from the material's properties. The private `integer` helper converts fluid special
 * properties into whole numbers and rejects anything else.
 */
package zone.moddev.mc.lib.common.modules;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashSet;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.common.builders.BlockBuilder;
import zone.moddev.mc.lib.common.builders.FluidBuilder;
import zone.moddev.mc.lib.common.builders.ItemBuilder;
import zone.moddev.mc.lib.common.codecs.BlockTemplate;
import zone.moddev.mc.lib.common.codecs.FluidTemplate;
import zone.moddev.mc.lib.common.codecs.ItemTemplate;
import zone.moddev.mc.lib.common.types.FactoryData;
import zone.moddev.mc.lib.common.types.MMDMaterial;
import zone.moddev.mc.lib.common.types.MaterialPart;
import zone.moddev.mc.lib.common.types.MaterialProperties;
import zone.moddev.mc.lib.common.types.PartMetadata;

/** Data-defined item, block and fluid modules. */
public final class DataModules {
    private DataModules() {
    }

    /**
     * The whole string must match: a lowercase letter followed by 1 to 63 lowercase letters,
     * digits or underscores, so lengths run from 2 to 64. "mymod" passes, while "a", "MyMod" and
     * "my-mod" fail decoding with the value named in the error.
     */
    private static final Codec<String> MOD = Codec.STRING.validate(
        value -> value.matches("[a-z][a-z0-9_]{1,63}")
            ? DataResult.success(value)
            : DataResult.error(() -> "Invalid mod ID: " + value));

    /**
     * Item module; the named factory supplies the item implementation.
     * Block entities are rejected here and need a block module.
     */
    public record Item(
        ResourceLocation factory,
        Optional<String> requiredMod,
        FactoryData factoryData,
        ItemTemplate template,
        PartMetadata part
    ) {
        /**
         * `factory` and `template` are required, and `requires_mod` may be absent. `factory_data`
         * and `part` fall back to their EMPTY constants. After the record is built, `validate`
         * fails decoding whenever the part's `blockEntity()` is not empty, so such a part can only
         * come through `Block.CODEC`.
         */
        public static final Codec<Item> CODEC = RecordCodecBuilder.<Item>create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("factory").forGetter(Item::factory),
            MOD.optionalFieldOf("requires_mod").forGetter(Item::requiredMod),
            FactoryData.CODEC.optionalFieldOf("factory_data", FactoryData.EMPTY).forGetter(Item::factoryData),
            ItemTemplate.CODEC.fieldOf("template").forGetter(Item::template),
            PartMetadata.CODEC.optionalFieldOf("part", PartMetadata.EMPTY).forGetter(Item::part))
            .apply(i, Item::new))
            .validate(value -> value.part().blockEntity().isEmpty()
                ? DataResult.success(value) : DataResult.error(() -> "Block entities require a block module"));

        /**
         * Packs this module's fields into a part of kind ITEM under the caller's id. The id is not
         * stored in the record, so callers pass the same key the catalog uses.
         */
        public MaterialPart definition(ResourceLocation id) {
            return new MaterialPart(id, MaterialPart.Kind.ITEM, requiredMod, part, factory, factoryData);
        }

        /**
         * The builder's type is the factory id in its string form. For example, a factory
         * `mmdlib:ingot` yields the type "mmdlib:ingot".
         */
        public ItemBuilder builder(ResourceLocation id, MMDMaterial material) {
            return template.toBuilder().setName(id).setType(factory.toString());
        }
    }

    /**
     * Block module. With material defaults enabled, strength, harvest tags and the
     * correct-tool requirement are taken from the material's properties.
     */
    public record Block(
        ResourceLocation factory,
        Optional<String> requiredMod,
        boolean materialDefaults,
        FactoryData factoryData,
        BlockTemplate template,
        PartMetadata part
    ) {
        /**
         * `material_defaults` defaults to true, so a file that omits it gets the material overlay
         * applied in `builder`. Unlike the item codec, no block-entity check is made here.
         */
        public static final Codec<Block> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("factory").forGetter(Block::factory),
            MOD.optionalFieldOf("requires_mod").forGetter(Block::requiredMod),
            Codec.BOOL.optionalFieldOf("material_defaults", true).forGetter(Block::materialDefaults),
            FactoryData.CODEC.optionalFieldOf("factory_data", FactoryData.EMPTY).forGetter(Block::factoryData),
            BlockTemplate.CODEC.fieldOf("template").forGetter(Block::template),
            PartMetadata.CODEC.optionalFieldOf("part", PartMetadata.EMPTY).forGetter(Block::part))
            .apply(i, Block::new));

        public MaterialPart definition(ResourceLocation id) {
            return new MaterialPart(id, MaterialPart.Kind.BLOCK, requiredMod, part, factory, factoryData);
        }

        public BlockBuilder builder(ResourceLocation id, MMDMaterial material) {
            // The template values come first, and material values only overwrite them when
            // `materialDefaults` is set.
            var b = template.toBuilder().setName(id).setType(factory.toString());
            if (materialDefaults) {
                var p = material.properties();
                // The union goes into a new set, so adding the harvest tags leaves the template's
                // own tag collection untouched.
                var tags = new HashSet<>(template.tags());
                tags.addAll(p.harvestTags());
                // Hardness comes from the special entry "block_hardness", else from the material
                // hardness. Blast resistance comes from "blast_resistance", else from twice the
                // hardness. With hardness 3.0 and neither entry, strength is 3.0 and resistance
                // 6.0. The correct tool is required if the template asks for it or the material
                // has any harvest tag.
                b = b.setStrength((float) p.special().getOrDefault("block_hardness", p.hardness()).doubleValue(),
                    (float) p.special().getOrDefault("blast_resistance", 2.0 * p.hardness()).doubleValue())
                    .setBlockTags(tags)
                    .setRequiresCorrectToolForDrops(template.properties().requiresCorrectTool() || !p.harvestTags().isEmpty());
            }
            return b;
        }
    }

    /**
     * Fluid module. With material defaults enabled, the tint comes from the material colour
     * and temperature, density and viscosity from its special properties when present.
     */
    public record Fluid(
        ResourceLocation factory,
        Optional<String> requiredMod,
        boolean materialDefaults,
        FactoryData factoryData,
        FluidTemplate template
    ) {
        /**
         * There is no `part` field and no `definition` method, so fluid modules never contribute
         * to the catalog's part list. Their factory and factory data go straight onto the builder
         * instead.
         */
        public static final Codec<Fluid> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("factory").forGetter(Fluid::factory),
            MOD.optionalFieldOf("requires_mod").forGetter(Fluid::requiredMod),
            Codec.BOOL.optionalFieldOf("material_defaults", true).forGetter(Fluid::materialDefaults),
            FactoryData.CODEC.optionalFieldOf("factory_data", FactoryData.EMPTY).forGetter(Fluid::factoryData),
            FluidTemplate.CODEC.fieldOf("template").forGetter(Fluid::template)).apply(i, Fluid::new));

        public FluidBuilder builder(ResourceLocation id, MMDMaterial material) {
            FluidBuilder b = template.toBuilder().setName(id).setFactory(factory).setFactoryData(factoryData);
            if (materialDefaults) {
                var p = material.properties();
                // The top byte is forced to 0xFF for a fully opaque tint. A colour of 0x3366CC
                // becomes 0xFF3366CC, and any alpha bits already in the colour are overwritten.
                b = b.setTintColor(0xFF000000 | p.color());
                // Each of these three values is set only when its key is present, so an absent key
                // leaves the template's value in place.
                if (p.special().containsKey("temperature")) b = b.setTemperature(integer(p, "temperature"));
                if (p.special().containsKey("density")) b = b.setDensity(integer(p, "density"));
                if (p.special().containsKey("viscosity")) b = b.setViscosity(integer(p, "viscosity"));
            }
            return b;
        }
    }

    /**
     * Accepts only whole values within int range. 300.0 returns 300, while 1.5, NaN, infinities or
     * 3.0e10 throw, with the key named in the message. Callers check `containsKey` first because a
     * missing key would fail on unboxing the null into a double.
     */
    private static int integer(MaterialProperties properties, String key) {
        double value = properties.special().get(key);
        if (value != Math.rint(value) || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Property must be an integer: " + key);
        }
        return (int) value;
    }
}
