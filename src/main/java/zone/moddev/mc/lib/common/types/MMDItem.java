/*
 * Immutable description of one item a material can produce: identity and template, stack and
 * durability limits, use behaviour, lore, tool actions, event hooks, creative tab entries and
 * attribute modifiers. The compact constructor rejects inconsistent numbers and copies every
 * collection. CreativeStack copies its mutable NBT tag both when storing it and when returning it.
 */
package zone.moddev.mc.lib.common.types;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.UseAnim;

public record MMDItem(
        ResourceLocation name,
        ResourceLocation template,
        ResourceLocation material,
        ResourceLocation parent,
        String type,
        int maxStackSize,
        int maxDamage,
        boolean fireResistant,
        ResourceLocation food,
        ResourceLocation containerItem,
        int useTime,
        UseAnim useAnim,
        ResourceLocation useFinishMode,
        String colorHandler,
        List<String> lore,
        Set<String> toolActions,
        Map<String, ResourceLocation> events,
        List<CreativeStack> creativeStacks,
        List<AttributeModifierDefinition> attributeModifiers
) {
    public MMDItem {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(template, "template");
        Objects.requireNonNull(material, "material");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(useAnim, "useAnim");
        // Stack size must be at least one; durability and use time must not be negative.
        if (maxStackSize < 1 || maxDamage < 0 || useTime < 0) {
            throw new IllegalArgumentException("Invalid item size, durability, or use time");
        }
        // A damageable item cannot stack: maxDamage 250 with maxStackSize 64 is rejected, 250 with
        // 1 passes, and 0 allows any stack size.
        if (maxDamage > 0 && maxStackSize != 1) {
            throw new IllegalArgumentException("Damageable items must have a stack size of one");
        }
        lore = List.copyOf(lore);
        toolActions = Set.copyOf(toolActions);
        events = Map.copyOf(events);
        creativeStacks = List.copyOf(creativeStacks);
        attributeModifiers = List.copyOf(attributeModifiers);
    }

    public record CreativeStack(
            ResourceLocation item,
            CompoundTag tag,
            int count,
            List<String> tabs
    ) {
        public CreativeStack {
            if (count < 1) throw new IllegalArgumentException("Stack count must be positive");
            // CompoundTag is mutable, so it is copied here and again in tag(), keeping the stored
            // tag apart from callers; null means no tag.
            tag = tag == null ? null : tag.copy();
            tabs = List.copyOf(tabs);
            // Each stack needs at least one tab name, and no name may be blank.
            if (tabs.isEmpty() || tabs.stream().anyMatch(String::isBlank)) {
                throw new IllegalArgumentException("Creative stacks require nonempty tab names");
            }
        }

        @Override
        public CompoundTag tag() {
            return tag == null ? null : tag.copy();
        }
    }
}
