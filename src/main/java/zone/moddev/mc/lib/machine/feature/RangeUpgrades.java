/*
 * Counts range-upgrade items among socket stacks and widens a working area horizontally by that
 * count, capped at MAX_UPGRADES.
 */
package zone.moddev.mc.lib.machine.feature;

import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.common.item.RangeUpgradeItem;

/** Shared rules for configurable working-area upgrades. */
public final class RangeUpgrades {
    /** Most range upgrades that count toward an expansion. */
    public static final int MAX_UPGRADES = 9;

    private RangeUpgrades() {
    }

    public static int count(Iterable<ItemStack> sockets) {
        var count = 0;
        for (var stack : sockets) {
            // Each non-empty upgrade stack counts once, and counting stops at the cap, e.g. twelve
            // upgrade stacks yield 9.
            if (!stack.isEmpty() && stack.getItem() instanceof RangeUpgradeItem && ++count == MAX_UPGRADES) {
                break;
            }
        }
        return count;
    }

    public static WorkingArea apply(WorkingArea base, int count) {
        // A null base stays null, and the count is clamped, e.g. -2 becomes 0 and 15 becomes 9.
        return base == null ? null : base.expandHorizontal(Math.clamp(count, 0, MAX_UPGRADES));
    }
}
