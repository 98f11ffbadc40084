/*
 * Decodes a block template from JSON through its codec into a BlockBuilder and, when a resource ID
 * is given, checks it against the template's own name and applies it as the builder's name.
 * parse() replaces the builder made in the constructor, so parseKey changes the decoded builder
 * only when it runs after parse().
 */
package zone.moddev.mc.lib.common.parsers;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.common.builders.BlockBuilder;
import zone.moddev.mc.lib.common.codecs.BlockTemplate;
import zone.moddev.mc.lib.util.exceptions.ParseException;

public class BlockParser extends ParserBase<BlockBuilder, BlockBuilder> {
    private final ResourceLocation resourceLocation;

    public BlockParser(JsonObject data) {
        this(null, data);
    }

    public BlockParser(ResourceLocation rl, JsonObject data) {
        super(data, BlockBuilder::create);
        this.resourceLocation = rl;
    }

    public BlockBuilder parse() {
        // Codec errors become a ParseException that carries the codec's message; the ID prints as
        // null when none was given.
        this.builder = BlockTemplate.CODEC.parse(JsonOps.INSTANCE, this.baseData)
                .getOrThrow((err) -> new ParseException("Invalid block template " + this.resourceLocation + ": " + err)).toBuilder();

        if (this.resourceLocation != null) {
            // A template with no name takes the ID, and a matching name passes; a template named
            // a:c under ID a:b is rejected.
            if (this.builder.getTemplateName() != null && !this.resourceLocation.equals(this.builder.getTemplateName())) {
                throw new ParseException("Block template name disagrees with its resource ID: " + this.resourceLocation);
            }
            this.builder = this.builder.setName(this.resourceLocation);
        }

        return this.builder;
    }

    /**
     * Sets the builder's name from the given key.
     * @param key data key
     * @return builder
     */
    protected BlockBuilder parseKey(String key) {
        this.builder = this.builder.setName(key);
        return this.builder;
    }
}
