// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode (with NeoForge's hooks): the server side of a
// player's block breaking, right-click on a block and item use, posting the game events where the host posts them.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        // Derived from the player's flags, so ADVENTURE never results, unlike Minecraft, which
        // returns the stored mode; adventure limits on breaking never apply here.
        return player.isSpectator() ? GameType.SPECTATOR : player.isCreative() ? GameType.CREATIVE : GameType.SURVIVAL;
    }

    /** Breaks the block at {@code pos} as the player: BreakEvent, the tool's mining, removal, then drops if harvestable. */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        GameType mode = getGameModeForPlayer();
        if (state.isAir() || mode == GameType.SPECTATOR || !level.mayInteract(player, pos)) return false;
        // Unlike Minecraft, the held item's canAttackBlock check, which stops a sword from
        // breaking blocks in creative, is not made before breaking.
        if (mode != GameType.CREATIVE && state.getDestroySpeed(level, pos) < 0) return false;
        if (CommonHooks.fireBlockBreak(level, mode, player, pos, state).isCanceled()) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        BlockState destroyed = state.getBlock().playerWillDestroy(level, pos, state, player);
        if (mode == GameType.CREATIVE) return level.removeBlock(pos, false);
        ItemStack tool = player.getMainHandItem();
        ItemStack used = tool.copy();
        boolean canHarvest = !destroyed.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(destroyed);
        tool.mineBlock(level, destroyed, pos, player);
        boolean removed = level.removeBlock(pos, false);
        if (removed && canHarvest) destroyed.getBlock().playerDestroy(level, player, pos, destroyed, blockEntity, used);
        return removed;
    }

    /** A left click starting to mine a block: NeoForge's LeftClickBlock START. */
    public void handleBlockBreakAction(BlockPos pos, net.minecraft.core.Direction face) {
        // Only posts the event, unlike Minecraft, which also starts tracking mining progress and
        // breaks the block at once in creative.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face, PlayerInteractEvent.LeftClickBlock.Action.START));
    }

    /** Right click on a block: RightClickBlock, then the block's use (unless sneaking with an item), then the item's. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        // A spectator gets PASS in this stub, unlike Minecraft, which opens the block's menu
        // provider if there is one.
        if (getGameModeForPlayer() == GameType.SPECTATOR) return InteractionResult.PASS;
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        if (event.isCanceled()) return event.getCancellationResult();
        UseOnContext context = new UseOnContext(player, hand, hit);
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        boolean bypass = player.isSecondaryUseActive() && holding;
        if (event.getUseBlock().isTrue() || (event.getUseBlock().isDefault() && !bypass)) {
            ItemInteractionResult result = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (result == ItemInteractionResult.SUCCESS || result == ItemInteractionResult.CONSUME) return InteractionResult.CONSUME;
            if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult plain = state.useWithoutItem(level, player, hit);
                if (plain.consumesAction()) return plain;
            }
        }
        if (event.getUseItem().isFalse() || stack.isEmpty()) return InteractionResult.PASS;
        return stack.useOn(context);
    }

    /** Right click with an item in the air: RightClickItem, then the item's use; the hand takes the result. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (getGameModeForPlayer() == GameType.SPECTATOR) return InteractionResult.PASS;
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        InteractionResultHolder<ItemStack> held = stack.use(level, player, hand);
        ItemStack result = held.getObject();
        if (result != stack) player.setItemInHand(hand, result);
        if (result.isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
        return held.getResult();
    }
}
