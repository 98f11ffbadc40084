/*
 * Decodes item template JSON through its codec into an ItemBuilder, reporting failures as
 * ItemParseException rather than the plain ParseException. When a resource ID is supplied, it must
 * match any name the template declares and is then set as the builder's name. parse() replaces the
 * builder made at construction, so parseKey affects the decoded builder only after parse().
 */
package zone.moddev.mc.lib.common.parsers;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.common.builders.ItemBuilder;
import zone.moddev.mc.lib.common.codecs.ItemTemplate;
import zone.moddev.mc.lib.util.exceptions.ItemParseException;

public class ItemParser extends ParserBase<ItemBuilder, ItemBuilder> {
    private final ResourceLocation templateName;

    public ItemParser(JsonObject data) {
        this(null, data);
    }

    public ItemParser(ResourceLocation name, JsonObject data) {
        super(data, ItemBuilder::create);
        this.templateName = name;
    }

    public ItemBuilder parse() {
        // The codec's error text is wrapped in the item-specific exception; without an ID the
        // message shows null.
        this.builder = ItemTemplate.CODEC.parse(JsonOps.INSTANCE, this.baseData)
                .getOrThrow((err) -> new ItemParseException("Invalid item template " + this.templateName + ": " + err)).toBuilder();

        if (this.templateName != null) {
            // A template naming a different ID is refused; one with no name takes the ID given
            // here.
            if (this.builder.getTemplateName() != null && !this.templateName.equals(this.builder.getTemplateName())) {
                throw new ItemParseException("Item template name disagrees with its resource ID: " + this.templateName);
            }
            this.builder = this.builder.setName(this.templateName);
        }

        return this.builder;
    }

    /**
     * Sets the builder's name from the given key.
     * @param key data key
     * @return builder
     */
    protected ItemBuilder parseKey(String key) {
        this.builder = this.builder.setName(key);
        return this.builder;
    }
}
