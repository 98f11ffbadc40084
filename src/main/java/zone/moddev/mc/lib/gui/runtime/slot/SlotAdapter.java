/*
 * Default hooks a custom slot can override to join shared GUI handling: ending an interaction,
 * reading or applying a SlotPlan, and quick-moving a stack. Each default does nothing, returns
 * SlotPlan.NONE, or returns an empty Optional.
 */
package zone.moddev.mc.lib.gui.runtime.slot;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.machine.inventory.SlotPlan;

/** Optional shared-GUI slot integration for custom slots. */
public interface SlotAdapter {
    default void endInteraction() {}
    default SlotPlan plan() { return SlotPlan.NONE; }
    default void applyPlan(SlotPlan plan) {}
    default Optional<ItemStack> quickMove(Player player, Predicate<ItemStack> moveToSection) {
        return Optional.empty();
    }
}
