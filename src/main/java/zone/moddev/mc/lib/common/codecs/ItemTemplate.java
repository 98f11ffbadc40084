/*
 * Describes an item from JSON and converts it into an ItemBuilder. FIELDS decodes raw values with
 * defaults: type "item", stack size 64, damage 0, and empty lists and events. It also decodes the
 * nested delayed-use and creative-stack records. CODEC refuses a group combined with explicit
 * creative stacks, then runs toBuilder so builder exceptions become decode errors. toBuilder sets
 * the values that are always present first, then applies each optional one. It turns the group
 * shorthand or each creative stack into a StackContext plus its tab names.
 */
package zone.moddev.mc.lib.common.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.UseAnim;

import zone.moddev.mc.lib.common.builders.ItemBuilder;
import zone.moddev.mc.lib.common.types.AttributeModifierDefinition;
import zone.moddev.mc.lib.util.StackContext;

/** Item JSON template; name and parent are optional. */
public record ItemTemplate(
    Optional<ResourceLocation> name,
    Optional<ResourceLocation> parent,
    String type,
    int stackSize,
    int damage,
    boolean fireResistant,
    Optional<ResourceLocation> food,
    Optional<ResourceLocation> container,
    Optional<ItemTemplate.DelayedUse> delayedUse,
    Optional<String> colorHandler,
    List<String> lore,
    List<String> actions,
    Map<String, ResourceLocation> events,
    Optional<String> group,
    List<ItemTemplate.CreativeStack> creativeStacks,
    List<AttributeModifierDefinition> attributes
) {
    /** Delayed-use configuration with an optional completion mode. */
    public record DelayedUse(int duration, UseAnim animation, Optional<ResourceLocation> onComplete) {
        /**
         * Animation names match regardless of case, because they are uppercased with the root
         * locale, so "bow" or "Bow" decodes to BOW. Encoding writes the lowercase name. The root
         * locale keeps the mapping independent of the default locale's case rules.
         */
        private static final Codec<UseAnim> ANIMATION = Codec.STRING.comapFlatMap(value -> {
            try {
                // valueOf throws IllegalArgumentException for an unknown name, which is caught
                // here and becomes a decode error.
                return DataResult.success(UseAnim.valueOf(value.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ex) {
                return DataResult.error(() -> "Unknown use animation: " + value);
            }
        }, value -> value.name().toLowerCase(Locale.ROOT));

        /**
         * duration may be 0 and animation is required, while on_complete may be absent.
         */
        public static final Codec<DelayedUse> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(0, Integer.MAX_VALUE).fieldOf("duration").forGetter(DelayedUse::duration),
            ANIMATION.fieldOf("animation").forGetter(DelayedUse::animation),
            ResourceLocation.CODEC.optionalFieldOf("on_complete").forGetter(DelayedUse::onComplete)
        ).apply(i, DelayedUse::new));
    }

    /** One creative-menu stack placement with optional NBT. */
    public record CreativeStack(
        Optional<ResourceLocation> item,
        Optional<CompoundTag> tag,
        int count,
        List<String> tabs
    ) {
        /**
         * count is limited to 1 through 99 and defaults to 1. tabs is required, while item and tag
         * may be absent.
         */
        public static final Codec<CreativeStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.optionalFieldOf("item").forGetter(CreativeStack::item),
            CompoundTag.CODEC.optionalFieldOf("tag").forGetter(CreativeStack::tag),
            Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(CreativeStack::count),
            Codec.STRING.listOf().fieldOf("tabs").forGetter(CreativeStack::tabs)
        ).apply(i, CreativeStack::new));
    }

    /**
     * Several JSON keys differ from the record components: max_stack_size feeds stackSize,
     * max_damage feeds damage, tool_actions feeds actions, creative_menu_stacks feeds
     * creativeStacks, and attribute_modifiers feeds attributes. Stack size is held to 1 through
     * 99.
     */
    private static final Codec<ItemTemplate> FIELDS = RecordCodecBuilder.create(i -> i.group(
        ResourceLocation.CODEC.optionalFieldOf("name").forGetter(ItemTemplate::name),
        ResourceLocation.CODEC.optionalFieldOf("parent").forGetter(ItemTemplate::parent),
        Codec.STRING.optionalFieldOf("type", "item").forGetter(ItemTemplate::type),
        Codec.intRange(1, 99).optionalFieldOf("max_stack_size", 64).forGetter(ItemTemplate::stackSize),
        Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("max_damage", 0).forGetter(ItemTemplate::damage),
        Codec.BOOL.optionalFieldOf("fire_resistant", false).forGetter(ItemTemplate::fireResistant),
        ResourceLocation.CODEC.optionalFieldOf("food").forGetter(ItemTemplate::food),
        ResourceLocation.CODEC.optionalFieldOf("container").forGetter(ItemTemplate::container),
        DelayedUse.CODEC.optionalFieldOf("delayed_use").forGetter(ItemTemplate::delayedUse),
        Codec.STRING.optionalFieldOf("color_handler").forGetter(ItemTemplate::colorHandler),
        Codec.STRING.listOf().optionalFieldOf("lore", List.of()).forGetter(ItemTemplate::lore),
        Codec.STRING.listOf().optionalFieldOf("tool_actions", List.of()).forGetter(ItemTemplate::actions),
        Codec.unboundedMap(Codec.STRING, ResourceLocation.CODEC).optionalFieldOf("events", Map.of())
            .forGetter(ItemTemplate::events),
        Codec.STRING.optionalFieldOf("group").forGetter(ItemTemplate::group),
        CreativeStack.CODEC.listOf().optionalFieldOf("creative_menu_stacks", List.of())
            .forGetter(ItemTemplate::creativeStacks),
        AttributeModifierDefinition.CODEC.listOf().optionalFieldOf("attribute_modifiers", List.of())
            .forGetter(ItemTemplate::attributes)
    ).apply(i, ItemTemplate::new));

    /** JSON codec that rejects impossible item configuration. */
    public static final Codec<ItemTemplate> CODEC = FIELDS.validate(value -> {
        // The two ways of placing the item in creative tabs exclude each other. Only group, only
        // creative_menu_stacks, or neither is accepted.
        if (value.group.isPresent() && !value.creativeStacks.isEmpty()) {
            return DataResult.error(() -> "Cannot combine group and creative_menu_stacks");
        }
        try {
            // Run the builder's checks so invalid values fail while decoding.
            value.toBuilder();
            return DataResult.success(value);
        } catch (IllegalArgumentException ex) {
            return DataResult.error(ex::getMessage);
        }
    });

    /** Converts this template to a builder. */
    public ItemBuilder toBuilder() {
        // Tool actions are passed as an array built from the list, so an empty list gives an empty
        // array.
        ItemBuilder b = ItemBuilder.create()
            .setType(type)
            .setMaxStackSize(stackSize)
            .setMaxDamage(damage)
            .setFireResistant(fireResistant)
            .setLore(lore)
            .setToolActions(actions.toArray(String[]::new))
            .setEventMap(events)
            .setAttributeModifiers(attributes);
        if (name.isPresent()) b = b.setName(name.get());
        if (parent.isPresent()) b = b.setParent(parent.get());
        if (food.isPresent()) b = b.setFood(food.get());
        if (container.isPresent()) b = b.setContainerItem(container.get());
        if (colorHandler.isPresent()) b = b.setColorHandler(colorHandler.get());
        // Use time and animation are set together, and the finish mode is set only when
        // on_complete is given.
        if (delayedUse.isPresent()) {
            DelayedUse use = delayedUse.get();
            b = b.setUseTime(use.duration).setUseAnim(use.animation);
            if (use.onComplete.isPresent()) b = b.setUseFinishMode(use.onComplete.get());
        }
        // The group shorthand becomes one creative stack made from a null item, listed in a single
        // tab named by the group. Through CODEC, only this branch or the loop below can add
        // stacks. A template built directly could reach both.
        if (group.isPresent()) b = b.withCreativeMenuStack(new StackContext(null), new String[] {group.get()});
        for (CreativeStack entry : creativeStacks) {
            // A missing item is passed to StackContext as null, and withCount then receives the
            // entry's count, which defaults to 1.
            StackContext stack = new StackContext(entry.item.orElse(null)).withCount(entry.count);
            // The tag, when present, is applied after the count, and each entry is then added with
            // its own tab list.
            if (entry.tag.isPresent()) stack = stack.withTag(entry.tag.get());
            b = b.withCreativeMenuStack(stack, entry.tabs.toArray(String[]::new));
        }
        return b;
    }
}
