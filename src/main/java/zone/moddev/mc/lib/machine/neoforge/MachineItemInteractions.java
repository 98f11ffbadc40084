/*
 * Routes a player's held-item use on a machine block to something that accepts the item: a custom
 * receiver on the owning block entity, the machine's processor, or a fluid handler wrapped as a
 * receiver. owner resolves the clicked position to a multiblock owner or the block entity there,
 * receiver tries candidates in that order against a one-item sample, and interact hands over up to
 * the receiver's offer limit and returns leftovers to the player. secondaryUse forces block use on
 * sneak-clicks so this path is reached, and useOnBlock maps interact's result for item-on-block
 * use.
 */
package zone.moddev.mc.lib.machine.neoforge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.machine.feature.ItemReceiver;
import zone.moddev.mc.lib.machine.multiblock.LinkedMember;
import zone.moddev.mc.lib.machine.multiblock.MemberLink;
import zone.moddev.mc.lib.machine.multiblock.MultiblockController;
import zone.moddev.mc.lib.machine.multiblock.MultiblockInstance;

/**
 * Owns item-based machine activation and processor input hand-off.
 */
public final class MachineItemInteractions {
    private MachineItemInteractions() {
    }

    /**
     * Returns null for unloaded chunks; prefers a resolved multiblock's owner, returns a
     * non-linked block entity as is, and returns a linked member's controller only on the client
     * when that controller is in the same dimension, loaded, a ScreenHost and reports the position
     * as an interaction anchor.
     */
    private static BlockEntity owner(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!level.hasChunkAt(pos)) return null;

        MultiblockInstance instance = MultiblockMembers.resolve(level, pos);
        if (instance != null) return instance.owner();

        BlockEntity entity = level.getBlockEntity(pos);
        if (!(entity instanceof LinkedMember member)) return entity;

        MemberLink link = member.memberLink();
        if (level.isClientSide() && link != null &&
                link.dimension().equals(level.dimension().location()) &&
                level.hasChunkAt(link.controller()) &&
                level.getBlockEntity(link.controller()) instanceof ScreenHost host &&
                host.screenInteractionAnchor(pos)) return (BlockEntity) host;

        return null;
    }

    /**
     * Candidates are tested with copies so accepts cannot alter the offered stack.
     */
    private static ItemReceiver receiver(BlockEntity owner, UseOnContext context, ItemStack offered) {
        ItemReceiver receiver = owner instanceof ItemReceiver custom && custom.accepts(offered.copy())
                ? custom : null;
        if (receiver == null && owner instanceof DefinedMachineEntity machine) {
            ItemReceiver processor = machine.screenFeatures()
                    .findProcessor(machine.definition.processor(), ItemReceiver.class).orElse(null);
            if (processor != null && processor.accepts(offered.copy())) receiver = processor;
        }
        // The fluid fallback uses the machine's own tanks when it has any, else the block fluid
        // capability at the clicked face, and on the client a screen host's tanks.
        if (receiver == null) {
            IFluidHandler fluids = owner instanceof DefinedMachineEntity fluidMachine &&
                    fluidMachine.fluids.getTanks() > 0 ? fluidMachine.fluids :
                    context.getLevel().getCapability(Capabilities.FluidHandler.BLOCK,
                            context.getClickedPos(), context.getClickedFace());
            if (fluids == null && context.getLevel().isClientSide() &&
                    owner instanceof ScreenHost host && host.screenFluids() != null &&
                    host.screenFluids().getTanks() > 0) fluids = host.screenFluids();
            if (fluids != null) {
                FluidItemReceiver candidate = new FluidItemReceiver(fluids);
                if (candidate.accepts(offered)) receiver = candidate;
            }
        }
        return receiver;
    }

    public static void secondaryUse(PlayerInteractEvent.RightClickBlock event) {
        // Only sneak-clicks whose block use is still at its default and whose item use is not
        // denied are considered.
        if (!event.getEntity().isSecondaryUseActive() || !event.getUseBlock().isDefault() ||
                event.getUseItem().isFalse()) return;
        Block block = event.getLevel().getBlockState(event.getPos()).getBlock();
        if (!(block instanceof DefinedMachineBlock) && !(block instanceof MultiblockBlock)) return;
        UseOnContext context = new UseOnContext(event.getEntity(), event.getHand(), event.getHitVec());
        BlockEntity owner = owner(context);
        // Block use is forced when an owner exists, the hand is not empty, and either a portable
        // machine is clicked with a pickup tool or some receiver accepts one item.
        if (owner != null && !context.getItemInHand().isEmpty() &&
                (owner instanceof DefinedMachineEntity machine && machine.portable() != null &&
                        context.getItemInHand().is(MachineContent.PICKUP_TOOLS) ||
                        receiver(owner, context, context.getItemInHand().copyWithCount(1)) != null)) {
            event.setUseBlock(TriState.TRUE);
        }
    }

    public static InteractionResult interact(UseOnContext context) {
        Player player = context.getPlayer();
        ItemStack held = context.getItemInHand();
        if (player == null || held.isEmpty()) return InteractionResult.PASS;
        BlockEntity owner = owner(context);
        if (owner == null || owner.isRemoved()) return InteractionResult.PASS;

        // A one-item sample is enough to choose a receiver; the real amount is decided below.
        ItemStack offered = held.copyWithCount(1);
        ItemReceiver receiver = receiver(owner, context, offered);
        if (receiver == null) return InteractionResult.PASS;
        // The client reports success without changing anything; only the server transfers.
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        // An unready multiblock fails so the click is used up without a transfer.
        if (owner instanceof MultiblockController controller &&
                controller.multiblock() != null && !controller.multiblock().ready()) return InteractionResult.FAIL;

        // The receiver's limit is clamped to between one and the held count; holding 16 with a
        // limit of 64 offers 16, and a limit of 0 still offers 1.
        int offeredCount = Math.clamp(receiver.offerLimit(held.copy()), 1, held.getCount());
        ItemReceiver.Exchange result = receiver.receive(held.copyWithCount(offeredCount), context);
        if (!result.accepted()) return InteractionResult.FAIL;
        // Creative players keep their items unless the exchange asks to consume them.
        if (!player.isCreative() || result.consumeInCreative()) {
            held.shrink(offeredCount);
            // Merge a same-type remainder back into the held stack where it fits.
            ItemStack remainder = result.remainder();
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, remainder)) {
                // Merges only into free room, floored at zero; holding 60 of a 64 stack with a
                // remainder of 10 merges 4 and leaves 6.
                int merged = Math.min(remainder.getCount(), Math.max(0, held.getMaxStackSize() - held.getCount()));
                held.grow(merged);
                remainder.shrink(merged);
            }
            // An emptied hand takes the remainder; otherwise any leftover remainder goes into the
            // inventory.
            player.setItemInHand(context.getHand(), held.isEmpty() ? remainder : held.copy());
            if (!held.isEmpty() && !remainder.isEmpty()) {
                player.getInventory().placeItemBackInInventory(remainder);
            }
        }
        // Success consumes the click even when part of the stack comes back.
        return InteractionResult.CONSUME;
    }

    public static ItemInteractionResult useOnBlock(UseOnContext context) {
        InteractionResult result = interact(context);
        // PASS lets the default block interaction run instead.
        if (result == InteractionResult.PASS) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        return context.getLevel().isClientSide() ? ItemInteractionResult.SUCCESS : ItemInteractionResult.CONSUME;
    }
}
