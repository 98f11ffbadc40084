/*
 * Describes a slot bound to one player inventory index from 0 to 40. Indices below 36 become plain
 * inventory slots gated by visibility. Indices 36 to 40 become equipment slots for the armour
 * pieces and the offhand. Equipment slots check that the item can be equipped, cap armour at one
 * item and honour the prevent-armour-change enchantment. The element also gives a sort order and
 * role for menu slot handling, rejects a second placement of the same index, and lists the groups
 * that anchor its id.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.load.ScreenValidationContext;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.ElementGroup;
import zone.moddev.mc.lib.gui.model.Screen;
import zone.moddev.mc.lib.gui.model.SlotKind;
import zone.moddev.mc.lib.gui.model.SlotSize;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.gui.runtime.slot.MenuSlots;

public class PlayerSlotElement extends ItemSlotElement {
    @Override
    public boolean playerInventory() { return true; }

    public PlayerSlotElement(
            Common common,
            int index,
            Appearance appearance
    ) {
        // Player slots are always NORMAL kind, so the upgrade cap from the parent never applies.
        super(common, index, SlotKind.NORMAL, appearance);
        if (index < 0 || index > 40) throw new IllegalArgumentException("Player slot outside 0..40");
    }

    public static PlayerSlotElement player(int index) {
        // Only indices 36 to 40 get an empty-slot icon. The atlas is set only when an icon exists.
        ResourceLocation icon = switch (index) {
            case 36 -> InventoryMenu.EMPTY_ARMOR_SLOT_BOOTS;
            case 37 -> InventoryMenu.EMPTY_ARMOR_SLOT_LEGGINGS;
            case 38 -> InventoryMenu.EMPTY_ARMOR_SLOT_CHESTPLATE;
            case 39 -> InventoryMenu.EMPTY_ARMOR_SLOT_HELMET;
            case 40 -> InventoryMenu.EMPTY_ARMOR_SLOT_SHIELD;
            default -> null;
        };
        return new PlayerSlotElement(
                Common.empty(), index,
                new Appearance(
                        SlotSize.NORMAL,
                        Optional.empty(),
                        Optional.ofNullable(icon),
                        ResourceLocation.parse("mmdlib:slot"),
                        0.42F,
                        icon == null ? Optional.empty() : Optional.of(InventoryMenu.BLOCK_ATLAS)
                )
        );
    }

    public Slot createPlayerSlot(Inventory inventory, Rect screenBounds) {
        // This overload makes the slot always visible.
        return createPlayerSlot(inventory, screenBounds, () -> true);
    }

    @Override
    public Slot createPlayerSlot(
            Inventory inventory,
            Rect screenBounds,
            BooleanSupplier visible
    ) {
        var pos = itemPosition(screenBounds);
        var local = index();
        // Main inventory and hotbar indices use a plain Slot that only adds the visibility gate.
        if (local < 36) return new Slot(inventory, local, pos[0], pos[1]) {
            @Override
            public boolean isActive() { return visible.getAsBoolean(); }

            @Override
            public boolean mayPlace(ItemStack stack) {
                return isActive() && super.mayPlace(stack);
            }

            @Override
            public boolean mayPickup(Player player) {
                return isActive() && super.mayPickup(player);
            }
        };
        // Indices 36 to 40 reach here, since the constructor already refused anything above 40.
        return new PlayerMenuSlot(
                inventory, local,
                pos[0], pos[1], visible
        );
    }

    public static class PlayerMenuSlot extends Slot {
        private final Player owner;
        private final EquipmentSlot equipment;
        private final BooleanSupplier visible;

        protected PlayerMenuSlot(
                Inventory inventory,
                int index,
                int x,
                int y,
                BooleanSupplier visible
        ) {
            super(inventory, index, x, y);
            this.visible = visible;
            owner = inventory.player;
            equipment = switch (index) {
                case 36 -> EquipmentSlot.FEET;
                case 37 -> EquipmentSlot.LEGS;
                case 38 -> EquipmentSlot.CHEST;
                case 39 -> EquipmentSlot.HEAD;
                case 40 -> EquipmentSlot.OFFHAND;
                default -> throw new IllegalArgumentException("Equipment slot: " + index);
            };
        }

        @Override
        public boolean isActive() { return visible.getAsBoolean(); }

        @Override
        public void setByPlayer(ItemStack stack, ItemStack previous) {
            // The owner is told of the equipment change, with the old and new stacks, before the
            // stack is stored.
            owner.onEquipItem(equipment, previous, stack);
            super.setByPlayer(stack, previous);
        }

        @Override
        public int getMaxStackSize() {
            // Armour slots hold one item. The offhand keeps the inventory's normal limit.
            return equipment == EquipmentSlot.OFFHAND ? super.getMaxStackSize() : 1;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // The offhand takes any item. Armour slots take only items that can be equipped in
            // that slot by the owner.
            return isActive() && (equipment == EquipmentSlot.OFFHAND
                    || stack.canEquip(equipment, owner));
        }

        @Override
        public boolean mayPickup(Player player) {
            // Armour with the prevent-armour-change enchantment can only be taken out in creative
            // mode. The base pickup check applies in every case.
            return isActive() && (equipment == EquipmentSlot.OFFHAND
                    || player.isCreative()
                    || !EnchantmentHelper.has(
                            getItem(),
                            EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE
                    ))
                    && super.mayPickup(player);
        }
    }

    @Override
    public int playerSlotOrder() {
        // Storage index 9 maps to 0, and 35 maps to 26. Hotbar 0 maps to 27, and 8 maps to 35.
        // Armour is reversed, so 39 maps to 36 and 36 maps to 39. The offhand stays at 40.
        return index() < 36 ? (index() + 27) % 36 : index() == 40 ? 40 : 75 - index();
    }

    @Override
    public MenuSlots.Role role() {
        return index() < 36 ? MenuSlots.Role.PLAYER_STORAGE : MenuSlots.Role.EQUIPMENT;
    }

    @Override
    public void validateInventory(Screen screen, ScreenHost host) {
    }

    @Override
    public void validateScreen(ScreenValidationContext context) {
        // Each index is registered once under the player_slot key, so placing the same index twice
        // fails with this message.
        context.unique(
                ResourceLocation.parse("mmdlib:player_slot"),
                index(),
                "Player slot " + index() + " is placed twice"
        );
    }

    @Override
    public List<String> associatedGroups(Screen screen, List<ElementGroup> groups) {
        // Keeps the ids of groups whose anchors contain this element's id. An element with no id
        // gets an empty list.
        return groups.stream()
                .filter(group -> common().id()
                        .filter(group.anchors()::contains)
                        .isPresent())
                .map(ElementGroup::id)
                .toList();
    }
}
