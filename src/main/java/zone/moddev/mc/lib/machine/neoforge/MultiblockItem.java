/*
 * Item that, when used on a block on the server, places a whole multiblock from a lazily supplied
 * definition. A failed placement shows its diagnostic on the player's action bar and returns FAIL;
 * a success uses up one item unless the player is in creative mode.
 */
package zone.moddev.mc.lib.machine.neoforge;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;

import zone.moddev.mc.lib.machine.multiblock.MultiblockDefinition;

public class MultiblockItem extends Item {
    private final Supplier<MultiblockDefinition> definition;
    public MultiblockItem(Properties properties, Supplier<MultiblockDefinition> definition) { super(properties); this.definition = definition; }
    @Override public InteractionResult useOn(UseOnContext context) {
        // The client reports success at once, and placement runs only on the server.
        if (context.getLevel().isClientSide) return InteractionResult.SUCCESS;
        var result = MultiblockPlacement.place(new BlockPlaceContext(context), definition.get());
        if (!result.success()) { if (context.getPlayer() != null) context.getPlayer().displayClientMessage(Component.literal(result.diagnostic()), true); return InteractionResult.FAIL; }
        // Without a player nothing is shrunk, so the stack stays whole.
        if (context.getPlayer() != null && !context.getPlayer().isCreative()) context.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }
}
