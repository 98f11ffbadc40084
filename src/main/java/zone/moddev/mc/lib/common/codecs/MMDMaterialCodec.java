/*
 * Decodes and encodes material definitions using the optional name and parent, the properties,
 * selection and event fields, and a runtime block that falls back to its default. Decoding and
 * encoding both rebuild the schema on each call. The selection codec therefore comes from the
 * extensions' snapshot at the moment of use, not from when the codec was created. Every material
 * then goes through the extension checks. Any IllegalArgumentException from those checks becomes a
 * DataResult error instead of an exception.
 */
package zone.moddev.mc.lib.common.codecs;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.api.MaterialExtensions;
import zone.moddev.mc.lib.common.types.MMDMaterial;
import zone.moddev.mc.lib.common.types.MaterialProperties;
import zone.moddev.mc.lib.common.types.MaterialRuntimeSettings;
import zone.moddev.mc.lib.common.types.MaterialSelection;

public final class MMDMaterialCodec {
    private MMDMaterialCodec() { }

    /**
     * Shared codec bound to the global extensions; use forExtensions for a separate extension set.
     */
    public static final Codec<MMDMaterial> MMD_MATERIAL_CODEC = forExtensions(MaterialExtensions.GLOBAL);

    public static Codec<MMDMaterial> forExtensions(MaterialExtensions extensions) {
        return new Codec<>() {
            // Called by both encode and decode, so each call builds a fresh RecordCodecBuilder and
            // a fresh snapshot.
            private Codec<MMDMaterial> schema() {
                Codec<MMDMaterial> fields = RecordCodecBuilder.create(i -> i.group(
                        ResourceLocation.CODEC.optionalFieldOf("name").forGetter(MMDMaterial::name),
                        ResourceLocation.CODEC.optionalFieldOf("parent").forGetter(MMDMaterial::parent),
                        MaterialProperties.MAP_CODEC.forGetter(MMDMaterial::properties),
                        MaterialSelection.mapCodec(extensions.snapshot()).forGetter(MMDMaterial::selection),
                        EventBindings.MAP_CODEC.forGetter(MMDMaterial::events),
                        MaterialRuntimeSettings.CODEC.optionalFieldOf("runtime", MaterialRuntimeSettings.DEFAULT)
                                .forGetter(MMDMaterial::runtime)
                ).apply(i, MMDMaterial::new));
                // Codec.validate applies the check in both directions, so encoding an invalid
                // material also fails.
                return fields.validate(material -> {
                    try {
                        extensions.events().validate(material.events());
                        // The value returned by fluidModule is discarded; the call only serves to
                        // let an unknown module throw. A material without a fluid skips it.
                        if (material.selection().hasFluid()) extensions.fluidModule(material.selection().fluidModule());
                        return DataResult.success(material);
                    } catch (IllegalArgumentException exception) {
                        // Only IllegalArgumentException is turned into an error; any other
                        // exception from the checks still propagates out of decode or encode.
                        return DataResult.error(exception::getMessage);
                    }
                });
            }

            @Override public <T> DataResult<Pair<MMDMaterial, T>> decode(DynamicOps<T> ops, T input) {
                return schema().decode(ops, input);
            }

            @Override public <T> DataResult<T> encode(MMDMaterial material, DynamicOps<T> ops, T prefix) {
                return schema().encode(material, ops, prefix);
            }
        };
    }
}
