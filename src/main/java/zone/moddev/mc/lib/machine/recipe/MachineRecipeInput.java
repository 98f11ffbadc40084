package zone.moddev.mc.lib.machine.recipe;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;

import zone.moddev.mc.lib.machine.inventory.ItemGroup;
import zone.moddev.mc.lib.machine.inventory.MachineInventory;

/**
 * The {@link RecipeInput} view of a machine's inventory, so it can be passed to the vanilla recipe
 * manager.
 * <p>
 * The inventory is exposed as its item groups' stacks <b>in the inventory's key order, then slot
 * order within each group</b>; non-item groups are skipped.
 *
 * @param inventory the inventory being matched
 */
public record MachineRecipeInput(MachineInventory inventory) implements RecipeInput {
    public MachineRecipeInput {
        Objects.requireNonNull(inventory, "inventory");
    }

    @Override
    public ItemStack getItem(int index) {
        // Example: item group a with 2 slots, fluid group b, item group c with 3 slots. Index 3
        // skips a's 2 slots and returns c's slot 1.
        var offset = index;
        for (var key : inventory.keys()) {
            // Assumes every key the inventory lists has a group.
            if (inventory.group(key).orElseThrow() instanceof ItemGroup items) {
                if (offset < items.size()) {
                    return items.peek(offset);
                }
                offset -= items.size();
            }
        }
        // An index past size() gives EMPTY.
        return ItemStack.EMPTY;
    }

    @Override
    public int size() {
        // Must walk the same keys with the same filter as getItem, so that indices and size agree.
        var size = 0;
        for (var key : inventory.keys()) {
            if (inventory.group(key).orElseThrow() instanceof ItemGroup items) {
                size += items.size();
            }
        }
        return size;
    }

    @Override
    public boolean isEmpty() {
        return false; // never reported empty, so matching always runs
    }
}
