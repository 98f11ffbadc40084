/*
 * Routes a player's block use through three outcomes in order: it stays out of fluid transfers,
 * opens a screen for the block entity, or falls back to the block state's vanilla menu.
 */
package zone.moddev.mc.lib.common.runtime;

import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.capabilities.Capabilities;

import zone.moddev.mc.lib.api.MaterialEventContexts;
import zone.moddev.mc.lib.gui.runtime.ScreenRuntime;

/** Block use handling. */
public final class BlockEvents {
    private BlockEvents() {}

    /** Defers to fluid item use, then opens definition screens or vanilla menus. */
    public static void openMenu(Player player, MaterialEventContexts.BlockUse event) {
        // A fluid-holding item used on a fluid-handling block returns without consuming, leaving
        // the event free for fluid transfer.
        if (event.stack().getCapability(Capabilities.FluidHandler.ITEM) != null
                && event.level().getCapability(Capabilities.FluidHandler.BLOCK, event.position(),
                event.state(), event.level().getBlockEntity(event.position()), event.face()) != null) return;
        if (ScreenRuntime.open(player, event.level().getBlockEntity(event.position()))) {
            event.consume();
            return;
        }
        MenuProvider provider = event.state().getMenuProvider(event.level(), event.position());
        if (provider == null) return;
        // The event is consumed on both sides so the client stops processing it, but the menu
        // opens only on the server.
        event.consume();
        if (event.level().isClientSide()) return;
        player.openMenu(provider);
        // Anvils also award the vanilla interaction statistic, matching the normal anvil use path.
        if (event.state().is(BlockTags.ANVIL)) player.awardStat(Stats.INTERACT_WITH_ANVIL);
    }
}
