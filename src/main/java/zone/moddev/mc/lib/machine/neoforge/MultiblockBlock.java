/*
 * Block for the pieces of a multiblock machine, carrying a horizontal facing and creating its
 * block entity from a supplied type. The controller flag decides whether server-side block
 * entities of that type get a ticker that runs the machine's serverTick. Interaction and removal
 * go through MultiblockMembers: a click opens the screen of the resolved structure's owner, and
 * breaking, exploding or replacing a piece dismantles the structure with a matching cause.
 * Scheduled ticks re-check the member's link through MultiblockMembers.reconcile.
 */
package zone.moddev.mc.lib.machine.neoforge;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

import zone.moddev.mc.lib.common.runtime.DropsContents;
import zone.moddev.mc.lib.gui.runtime.ScreenRuntime;
import zone.moddev.mc.lib.machine.multiblock.MemberLink;
import zone.moddev.mc.lib.machine.multiblock.MultiblockController;
import zone.moddev.mc.lib.machine.multiblock.MultiblockInstance;

public class MultiblockBlock extends Block implements EntityBlock {
    private final Supplier<? extends BlockEntityType<?>> type;
    /**
     * When false, getTicker always returns null, so member pieces never tick on their own.
     */
    private final boolean controller;

    public MultiblockBlock(Properties properties, Supplier<? extends BlockEntityType<?>> type) { this(properties, type, true); }
    public MultiblockBlock(Properties properties, Supplier<? extends BlockEntityType<?>> type, boolean controller) {
        super(properties);
        this.type = type;
        this.controller = controller;
        // Every placed piece starts facing north unless placement sets another facing.
        registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
    }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(BlockStateProperties.HORIZONTAL_FACING); }
    /**
     * The type supplier is resolved at each call, not when the block is constructed.
     */
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return type.get().create(pos, state); }
    @Override public BlockState rotate(BlockState state, Rotation rotation) { return state.setValue(BlockStateProperties.HORIZONTAL_FACING, rotation.rotate(state.getValue(BlockStateProperties.HORIZONTAL_FACING))); }
    /**
     * A mirror becomes whatever rotation Mirror.getRotation gives for the current facing, then
     * follows the same facing rewrite as rotate.
     */
    @Override public BlockState mirror(BlockState state, Mirror mirror) { return rotate(state, mirror.getRotation(state.getValue(BlockStateProperties.HORIZONTAL_FACING))); }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> requested) {
        // The identity check against this block's own entity type keeps the ticker off other
        // types; the lambda still only ticks entities that are a BaseMachine.
        return controller && !level.isClientSide && requested == type.get()
                ? (level1, pos, state1, entity) -> { if (entity instanceof BaseMachine machine) machine.serverTick(); }
                : null;
    }
    @Override protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Scheduled ticks let a member check its link again; reconcile may schedule another tick
        // or remove the block.
        MultiblockMembers.reconcile(level, pos);
    }

    @Override protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return MachineItemInteractions.useOnBlock(new UseOnContext(player, hand, hit));
    }
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client reports success at once, and the server resolves the structure and opens the
        // screen.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        var instance = MultiblockMembers.resolve(level, pos);
        // A piece of a resolved structure opens the owner's screen, so clicking any member of a
        // formed structure reaches the same screen; otherwise the block's own entity is used.
        BlockEntity entity = instance == null ? level.getBlockEntity(pos) : instance.owner();
        return ScreenRuntime.open(player, entity, pos) ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    @Override public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The structure is dismantled before the block itself is destroyed, with the cause telling
        // creative breaking from survival breaking.
        if (!level.isClientSide) { var instance = MultiblockMembers.resolve(level, pos); if (instance != null) instance.dismantle(player.isCreative() ? MultiblockInstance.Cause.CREATIVE : MultiblockInstance.Cause.SURVIVAL); }
        return super.playerWillDestroy(level, pos, state, player);
    }
    @Override public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {
        if (!level.isClientSide) { var instance = MultiblockMembers.resolve(level, pos); if (instance != null) instance.dismantle(MultiblockInstance.Cause.EXPLOSION); }
        // Dismantling can already have replaced this position, so the default explosion handling
        // runs only while the same block is still there.
        if (level.getBlockState(pos).is(state.getBlock())) super.onBlockExploded(state, level, pos, explosion);
    }
    @Override protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        // Skipped when only the state changes within the same block, on the client, and while
        // MultiblockPlacement is writing this position.
        if (!state.is(replacement.getBlock()) && !level.isClientSide && !MultiblockPlacement.writing(level, pos)) {
            BlockEntity entity = level.getBlockEntity(pos);
            MemberLink link = MultiblockMembers.INSTANCE.link(level, pos);
            // A controller takes its structure from its own entity, with no link lookup.
            MultiblockInstance instance = entity instanceof MultiblockController multiblockController ? multiblockController.multiblock() : null;
            // A member follows its link only into a loaded chunk, and only if the controller's
            // structure confirms it contains this position under that link.
            if (instance == null && link != null && level.hasChunkAt(link.controller()) && level.getBlockEntity(link.controller()) instanceof MultiblockController other && other.multiblock() != null && other.multiblock().contains(pos, link)) instance = other.multiblock();
            if (instance != null) instance.dismantle(MultiblockInstance.Cause.INVALIDATED);
            // Contents are dropped whether or not a structure was found and dismantled.
            DropsContents.onRemove(state, level, pos, replacement);
        }
        super.onRemove(state, level, pos, replacement, moved);
    }
}
