/*
 * Item form of a defined machine. When the definition marks the machine portable, it builds a
 * PortableProcessor with no host. That processor handles item use, placement payload and tooltips.
 * useOn tries exchange interactions first, then the portable handler, then normal placement. place
 * copies the held stack before vanilla placement changes it, and hands that copy to the placed
 * entity.
 */
package zone.moddev.mc.lib.machine.neoforge;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;

import zone.moddev.mc.lib.machine.definition.MachineDefinition;
import zone.moddev.mc.lib.machine.feature.PortableProcessor;

/// A block item that gives data-defined portable processors a non-screen place/use interaction.
public final class DefinedMachineItem extends BlockItem {
    private final PortableProcessor behavior;

    public DefinedMachineItem(final DefinedMachineBlock block, final MachineDefinition definition) {
        // The maximum stack size comes from the definition.
        super(block, new Properties().stacksTo(definition.behavior().stackSize()));
        // The processor is created with a null second argument. The cast assumes portable
        // definitions produce a PortableProcessor.
        this.behavior = definition.behavior().portable()
                ? (PortableProcessor) definition.behavior().processor().create(definition.processor(), null)
                : null;
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        final InteractionResult exchange = MachineItemInteractions.interact(context);
        if (exchange != InteractionResult.PASS) {
            return exchange;
        }

        if (behavior != null) {
            final InteractionResult result = behavior.useItem(context);
            if (result != InteractionResult.PASS) {
                return result;
            }
        }
        return super.useOn(context);
    }

    @Override
    public InteractionResult place(final BlockPlaceContext context) {
        // The copy is taken before super.place, which may shrink the held stack, so the payload
        // keeps the original item's data.
        final ItemStack payload = context.getItemInHand().copy();
        final InteractionResult result = super.place(context);
        if (behavior != null
            && result.consumesAction()
            && !context.getLevel().isClientSide()
            && context.getLevel().getBlockEntity(context.getClickedPos()) instanceof final DefinedMachineEntity host
            && host.portable() != null) {
            host.portable().placed(payload);
            // For creative players whose item has content, the held stack is reduced by one once
            // placement finishes. The reduction uses the stack held at that later moment.
            if (context.getPlayer() != null && context.getPlayer().isCreative() && behavior.hasContent(payload)) {
                host.afterPlacement(() -> {
                    final ItemStack remainder = context.getItemInHand().copy();
                    remainder.shrink(1);
                    context.getPlayer().setItemInHand(context.getHand(), remainder);
                });
            }
        }
        if (result.consumesAction()
            && !context.getLevel().isClientSide()
            && context.getLevel().getBlockEntity(context.getClickedPos()) instanceof final DefinedMachineEntity host) {
            // Every successful server-side placement queues a notification with the player and the
            // original payload.
            host.afterPlacement(() -> host.notifyPlacement(context.getPlayer(), payload));
        }
        return result;
    }

    @Override
    public void appendHoverText(
            final ItemStack stack,
            final Item.TooltipContext context,
            final List<Component> tooltip,
            final TooltipFlag flags
    ) {
        super.appendHoverText(stack, context, tooltip, flags);
        if (behavior != null) {
            behavior.tooltip(stack, tooltip);
        }
    }
}
