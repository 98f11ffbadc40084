/*
 * Builds a FluidBuilder from fluid template JSON: the codec decodes the object, the template
 * becomes a builder, and an optional resource ID is checked against the template's name before it
 * is set as the builder's name. The builder created in the constructor is discarded by parse(),
 * and parseKey renames whatever builder is current.
 */
package zone.moddev.mc.lib.common.parsers;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.common.builders.FluidBuilder;
import zone.moddev.mc.lib.common.codecs.FluidTemplate;
import zone.moddev.mc.lib.util.exceptions.ParseException;

public class FluidParser extends ParserBase<FluidBuilder, FluidBuilder> {
    private final ResourceLocation name;

    public FluidParser(JsonObject data) {
        this((ResourceLocation)null, data);
    }

    public FluidParser(ResourceLocation name, JsonObject data) {
        super(data, FluidBuilder::create);
        this.name = name;
    }

    public FluidBuilder parse() {
        // A codec failure throws a ParseException with the codec's message; the name reads null
        // for parsers made without an ID.
        this.builder = FluidTemplate.CODEC.parse(JsonOps.INSTANCE, this.baseData)
                .getOrThrow((err) -> new ParseException("Invalid fluid template " + this.name + ": " + err)).toBuilder();

        if (this.name != null) {
            // A missing template name is filled from the ID, while a template naming some other ID
            // stops parsing.
            if (this.builder.getTemplateName() != null && !name.equals(this.builder.getTemplateName())) {
                throw new ParseException("Fluid template name disagrees with its resource ID: " + this.name);
            }
            this.builder = this.builder.setName(this.name);
        }

        return this.builder;
    }

    /**
     * Sets the builder's name from the given key.
     * @param key data key
     * @return builder
     */
    protected FluidBuilder parseKey(String key) {
        this.builder = this.builder.setName(key);
        return this.builder;
    }
}
