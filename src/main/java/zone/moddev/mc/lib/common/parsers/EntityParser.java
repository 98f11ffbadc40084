/*
 * Turns entity template JSON into an EntityBuilder by decoding it with the template codec and
 * converting the result. An optional resource ID must agree with any name inside the template and
 * then becomes the builder's name. parse() overwrites the constructor's builder, so parseKey only
 * renames the decoded builder if it is called afterwards.
 */
package zone.moddev.mc.lib.common.parsers;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.common.builders.EntityBuilder;
import zone.moddev.mc.lib.common.codecs.EntityTemplate;
import zone.moddev.mc.lib.util.exceptions.ParseException;

public class EntityParser extends ParserBase<EntityBuilder, EntityBuilder> {
    private final ResourceLocation name;

    public EntityParser(JsonObject data) {
        this(null, data);
    }

    public EntityParser(ResourceLocation name, JsonObject data) {
        super(data, EntityBuilder::create);
        this.name = name;
    }

    public EntityBuilder parse() {
        // getOrThrow raises the ParseException built here from the codec's error string, so
        // decoding never returns a partial builder.
        this.builder = EntityTemplate.CODEC.parse(JsonOps.INSTANCE, this.baseData)
                .getOrThrow((err) -> new ParseException("Invalid entity template " + this.name + ": " + err)).toBuilder();

        if (this.name != null) {
            // Only a template that names a different ID fails; an unnamed template simply adopts
            // the ID.
            if (this.builder.getTemplateName() != null && !name.equals(this.builder.getTemplateName())) {
                throw new ParseException("Entity template name disagrees with its resource ID: " + this.name);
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
    protected EntityBuilder parseKey(String key) {
        this.builder = this.builder.setName(key);
        return this.builder;
    }
}
