/*
 * Declares how a processor hands itself out as an item stack, receives one when placed, and
 * reports whether a stack holds content. The use hooks return InteractionResult.PASS by default,
 * and the other optional hooks do nothing.
 */
package zone.moddev.mc.lib.machine.feature;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

public interface PortableProcessor {
    ItemStack take();

    void placed(ItemStack item);

    boolean hasContent(ItemStack item);

    default void creativeDestroy() {
    }

    default InteractionResult use(Player player, boolean sneaking) {
        return InteractionResult.PASS;
    }

    default InteractionResult useItem(UseOnContext context) {
        return InteractionResult.PASS;
    }

    default void tooltip(ItemStack item, List<Component> lines) {
    }
}
