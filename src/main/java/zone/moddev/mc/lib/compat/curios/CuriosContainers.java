/*
 * Lists the item containers a player wears in the configured Curios container slots, by running
 * the shared Curios discovery with an empty identity stack and keeping only its backpack list.
 */
package zone.moddev.mc.lib.compat.curios;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.gui.runtime.EquippedContainers;

/** Compatibility port for inventories equipped through Curios slots. */
public final class CuriosContainers {
	private CuriosContainers() {}

	public static List<EquippedContainers.Source> find(final Player player) {
		return CuriosEquipment.discover(player, ItemStack.EMPTY).containers();
	}
}
