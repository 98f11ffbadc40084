/*
 * A machine slot of UPGRADE kind that takes only items in a given item tag, with a stack cap from
 * 1 to 64 that defaults to 1. createSlot returns a MenuSlot whose limits combine with the base
 * slot's own checks. The element joins no groups, and it always reports a tint so that rendering
 * falls back to white rather than the upgrade colour.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.ElementGroup;
import zone.moddev.mc.lib.gui.model.Screen;
import zone.moddev.mc.lib.gui.model.SlotKind;

/**
 * A slot that accepts items from the provided item tag {@code tag}.
 */
public class UpgradeSlotElement extends ItemSlotElement {

    private final TagKey<Item> tag;
    private final int maxStackSize;

    public UpgradeSlotElement(Common common, int index, Appearance appearance, ResourceLocation tag) {
        this(common, index, appearance, tag, 1);
    }

    public UpgradeSlotElement(Common common, int index, Appearance appearance, ResourceLocation tag,
        int maxStackSize) {
        super(common, index, SlotKind.UPGRADE, appearance);
        // The cap is checked before the tag key is built, so an out-of-range size fails first.
        if (maxStackSize < 1 || maxStackSize > 64) {
            throw new IllegalArgumentException("Upgrade max-stack-size must be between 1 and 64");
        }
        this.maxStackSize = maxStackSize;
        this.tag = TagKey.create(Registries.ITEM, tag);
    }

    public int maxStackSize() {
        return maxStackSize;
    }

    public TagKey<Item> acceptedItems() {
        return tag;
    }

    @Override
    public Optional<Integer> tint() {
        // Always present, so SlotElement.render never reaches its UPGRADE fallback of 0xF0CD82 and
        // an untinted upgrade slot is drawn white.
        return Optional.of(appearance().tint().orElse(0xFFFFFF));
    }

    @Override
    public List<String> associatedGroups(Screen screen, List<ElementGroup> groups) {
        return List.of();
    }

    @Override
    public MenuSlot createSlot(
        IItemHandlerModifiable storage,
        int local,
        Rect bounds,
        BooleanSupplier visible,
        BooleanSupplier interacting,
        Runnable changed
    ) {
        // Computes the centred position up front because the MenuSlot is built here directly, not
        // through SlotElement.createSlot's recentring.
        int[] xy = itemPosition(bounds);
        return new MenuSlot(
            storage,
            local,
            xy[0],
            xy[1],
            visible,
            interacting,
            changed,
            false
        ) {
            @Override
            public int getMaxStackSize() {
                // The smaller of the two limits wins; a cap of 1 against a base limit of 64 gives
                // 1.
                return Math.min(UpgradeSlotElement.this.maxStackSize, super.getMaxStackSize());
            }

            @Override
            public boolean mayPlace(ItemStack stack) {
                // An item must be in the tag and also pass the base slot's own placement rule.
                return stack.is(UpgradeSlotElement.this.tag) && super.mayPlace(stack);
            }
        };
    }

    @Override
    public String toString() {
        return "UpgradeSlot[" + super.toString() + "," + tag.location() + "," + maxStackSize + "]";
    }

    @Override
    public boolean equals(Object other) {
        // Adds the tag and the cap to the superclass equality, so two upgrade slots with the same
        // index but different tags are not equal.
        return super.equals(other)
            && other instanceof UpgradeSlotElement slot
            && this.tag.equals(slot.tag)
            && this.maxStackSize == slot.maxStackSize;
    }

    @Override
    public int hashCode() {
        // Folds the tag and the cap into the superclass hash in the same order that equals
        // compares them.
        return 31 * (31 * super.hashCode() + tag.hashCode()) + maxStackSize;
    }
}
