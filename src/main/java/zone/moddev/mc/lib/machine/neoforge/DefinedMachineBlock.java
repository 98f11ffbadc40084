/*
 * Places a block whose behaviour comes from a MachineDefinition. The factory picks a four-way or
 * six-way facing variant and caches a placement prototype and a comparator flag. Placement,
 * rotation and mirroring all read and write the single facing property that facingProperty()
 * returns. Most hooks (ticking, use, shape, redstone) find the DefinedMachineEntity at the
 * position and delegate to it. They fall back to vanilla behaviour or a neutral value when no such
 * entity is present.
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
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import zone.moddev.mc.lib.common.runtime.DropsContents;
import zone.moddev.mc.lib.machine.definition.MachineDefinition;
import zone.moddev.mc.lib.machine.definition.MachineFacing;
import zone.moddev.mc.lib.machine.feature.PortableStoredProcessor;
import zone.moddev.mc.lib.machine.feature.Processor;

public class DefinedMachineBlock extends Block implements EntityBlock {
    /**
     * Held as a Supplier, so the type is only resolved when newBlockEntity or getTicker calls
     * get().
     */
    private final Supplier<BlockEntityType<DefinedMachineEntity>> type;
    private final MachineFacing facing;
    /**
     * Set only by create, and only when the definition names a processor. It is used solely to ask
     * for a placement facing. While it is null, the facing rule alone decides.
     */
    private Processor<?> placementPrototype;
    /**
     * Set only by create, from whether a comparator source is defined. It is false for blocks
     * built through the public constructor.
     */
    private boolean comparator;

    /**
     * The fields are assigned after construction. This works because the constructor only needs
     * the facing.
     */
    public static DefinedMachineBlock create(
            final Properties properties,
            final Supplier<BlockEntityType<DefinedMachineEntity>> type,
            final MachineDefinition definition
    ) {
        final var facing = definition.behavior().facing();
        // A horizontal facing keeps the base class with HORIZONTAL_FACING. Any other facing uses
        // SixWay, whose property also allows UP and DOWN.
        final var block = facing.horizontal()
                ? new DefinedMachineBlock(properties, type, facing)
                : new SixWay(properties, type, facing);

        if (definition.behavior().processor() != null) {
            block.placementPrototype = definition.behavior().processor().schema(definition.processor());
        }

        block.comparator = definition.behavior().comparatorSource() != null;

        return block;
    }

    /**
     * Differs from the base class only in which facing property it exposes.
     */
    private static final class SixWay extends DefinedMachineBlock {
        SixWay(
                final Properties properties,
                final Supplier<BlockEntityType<DefinedMachineEntity>> type,
                final MachineFacing facing
        ) {
            super(properties, type, facing);
        }

        @Override
        protected DirectionProperty facingProperty() {
            return BlockStateProperties.FACING;
        }
    }

    /**
     * Block's constructor calls createBlockStateDefinition, which calls this method before this
     * class's fields are set. Overrides must therefore return a constant and must not read
     * instance state.
     */
    protected DirectionProperty facingProperty() {
        return BlockStateProperties.HORIZONTAL_FACING;
    }

    /**
     * Uses MachineFacing.DEFAULT with the horizontal property, no placement prototype and no
     * comparator output.
     */
    public DefinedMachineBlock(
            final Properties properties,
            final Supplier<BlockEntityType<DefinedMachineEntity>> type
    ) {
        this(properties, type, MachineFacing.DEFAULT);
    }

    private DefinedMachineBlock(
            final Properties properties,
            final Supplier<BlockEntityType<DefinedMachineEntity>> type,
            final MachineFacing facing
    ) {
        super(properties);
        this.type = type;
        this.facing = facing;
        // stateDefinition has already been built by the super constructor. defaultDirection() must
        // be a legal value of the facing property, or setValue throws.
        this.registerDefaultState(this.stateDefinition.any().setValue(facingProperty(), facing.defaultDirection()));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(facingProperty());
    }

    /**
     * This is the scheduled block tick, separate from the block entity ticker, and it runs only on
     * the server.
     */
    @Override
    protected void tick(final BlockState state, final ServerLevel level, final BlockPos pos, final RandomSource random) {
        if (level.getBlockEntity(pos) instanceof final DefinedMachineEntity machine) {
            machine.flushVisuals();
        }
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // The facing rule turns the player's looking directions into an allowed facing. The
        // prototype processor may then replace it.
        var selected = facing.placement(context.getNearestLookingDirections());

        if (placementPrototype != null) {
            final var proposed = placementPrototype.placementFacing(context, selected);
            // A processor that proposes a facing outside the allowed set aborts placement. This
            // stops a state the facing rule does not permit from being stored.
            if (!facing.directions().contains(proposed)) {
                throw new IllegalArgumentException("Processor selected a forbidden facing: " + proposed);
            }
            selected = proposed;
        }

        return defaultBlockState().setValue(facingProperty(), selected);
    }

    @Override
    public BlockState rotate(final BlockState state, final Rotation rotation) {
        // Vanilla rotates the current direction first. facing.transformed then receives both the
        // old and the rotated direction and returns the facing actually stored.
        return state.setValue(facingProperty(), facing.transformed(
                state.getValue(facingProperty()),
                rotation.rotate(state.getValue(facingProperty()))
        ));
    }

    @Override
    public BlockState mirror(final BlockState state, final Mirror mirror) {
        // Mirroring is turned into a rotation and passed through rotate, so the same facing rule
        // applies. For example, LEFT_RIGHT on NORTH gives CLOCKWISE_180 (result SOUTH), while on
        // EAST it gives NONE.
        return rotate(state, mirror.getRotation(state.getValue(facingProperty())));
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return this.type.get().create(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            final Level level,
            final BlockState state,
            final BlockEntityType<T> requested
    ) {
        // Other entity types get no ticker. Because of this check, the unchecked casts in the
        // lambdas always see a DefinedMachineEntity.
        if (requested != this.type.get()) {
            return null;
        }

        return level.isClientSide()
                ? (world, pos, blockState, entity) -> ((DefinedMachineEntity) entity).clientTick()
                : (world, pos, blockState, entity) -> ((DefinedMachineEntity) entity).serverTick();
    }

    @Override
    protected InteractionResult useWithoutItem(
            final BlockState state,
            final Level level,
            final BlockPos pos,
            final Player player,
            final BlockHitResult hit
    ) {
        // Shift-use with a defined secondary action always returns from this branch, so the
        // portable and screen paths below are never reached.
        if (player.isShiftKeyDown()
            && level.getBlockEntity(pos) instanceof final DefinedMachineEntity host
            && host.definition.behavior().secondaryAction() != null) {
            final var action = host.definition.behavior().secondaryAction();
            // Pickup is refused here. useItemOn invokes it when a pickup tool is held.
            if (action.equals(PortableStoredProcessor.PICKUP)) {
                return InteractionResult.FAIL;
            }

            // Throws if the host lacks the processor its own definition names.
            final var processor = host.screenFeatures().findProcessor(host.definition.processor()).orElseThrow();
            // The client only predicts availability. Only the server invokes the action and shows
            // any message on the action bar.
            if (level.isClientSide()) {
                return processor.actionAvailable(action, player)
                        ? InteractionResult.SUCCESS
                        : InteractionResult.FAIL;
            }

            final var result = processor.invoke(action, player);
            result.message().ifPresent(message -> player.displayClientMessage(message, true));
            return result.accepted() ? InteractionResult.CONSUME : InteractionResult.FAIL;
        }

        // Passes the shift state to the portable handler. PASS means it did nothing, so the screen
        // is tried next.
        if (level.getBlockEntity(pos) instanceof final DefinedMachineEntity host
            && host.portable() != null) {
            final InteractionResult result = host.portable().use(player, player.isShiftKeyDown());
            if (result != InteractionResult.PASS) {
                return result;
            }
        }

        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        return level.getBlockEntity(pos) instanceof final DefinedMachineEntity machine
               && machine.openScreen(player)
                ? InteractionResult.sidedSuccess(level.isClientSide())
                : InteractionResult.PASS;
    }

    @Override
    protected ItemInteractionResult useItemOn(
            final ItemStack stack,
            final BlockState state,
            final Level level,
            final BlockPos pos,
            final Player player,
            final InteractionHand hand,
            final BlockHitResult hit
    ) {
        // The server invokes PICKUP and shows its message. Both sides report success whether or
        // not the pickup was accepted.
        if (player.isSecondaryUseActive()
            && stack.is(MachineContent.PICKUP_TOOLS)
            && level.getBlockEntity(pos) instanceof final DefinedMachineEntity host
            && host.portable() != null) {
            if (!level.isClientSide()) {
                final var processor = host.screenFeatures().findProcessor(host.definition.processor()).orElseThrow();
                final var result = processor.invoke(PortableStoredProcessor.PICKUP, player);
                result.message().ifPresent(message -> player.displayClientMessage(message, true));
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide());
        }

        // The client answers SUCCESS without checking. The server consumes the interaction only if
        // restore succeeds.
        if (stack.is(MachineContent.recoveryItem())
            && level.getBlockEntity(pos) instanceof final DefinedMachineEntity machine) {
            if (level.isClientSide()) {
                return ItemInteractionResult.SUCCESS;
            }
            return MachineRecoveryItem.restore(stack, machine) ? ItemInteractionResult.CONSUME : ItemInteractionResult.FAIL;
        }

        // Every other item goes through the shared item-interaction path, using a UseOnContext
        // rebuilt from this hit.
        return MachineItemInteractions.useOnBlock(new UseOnContext(player, hand, hit));
    }

    @Override
    protected void onPlace(
            final BlockState state,
            final Level level,
            final BlockPos pos,
            final BlockState previous,
            final boolean moved
    ) {
        super.onPlace(state, level, pos, previous, moved);
        // Placement completion runs only on the server, after vanilla onPlace.
        if (!level.isClientSide()
            && level.getBlockEntity(pos) instanceof final DefinedMachineEntity host) {
            host.completePlacement();
        }
    }

    @Override
    protected void onRemove(
            final BlockState state,
            final Level level,
            final BlockPos pos,
            final BlockState replacement,
            final boolean moved
    ) {
        // Comparators are notified only when the block is replaced by a different block, not on a
        // state change such as a new facing.
        if (comparator && !state.is(replacement.getBlock())) {
            level.updateNeighbourForOutputSignal(pos, this);
        }
        // While the level is restoring block snapshots, contents are not dropped as they would be
        // when the block is broken.
        if (!level.restoringBlockSnapshots) {
            DropsContents.onRemove(state, level, pos, replacement);
        }
        // Called last, so the drop and signal steps still see the block entity before vanilla
        // removal.
        super.onRemove(state, level, pos, replacement, moved);
    }

    @Override
    public BlockState playerWillDestroy(
            final Level level,
            final BlockPos pos,
            final BlockState state,
            final Player player
    ) {
        // A creative, server-side break of a portable machine lets the portable feature react
        // before vanilla handling.
        if (!level.isClientSide()
            && player.isCreative()
            && level.getBlockEntity(pos) instanceof final DefinedMachineEntity host
            && host.portable() != null) {
            host.portable().creativeDestroy();
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected VoxelShape getShape(
            final BlockState state,
            final BlockGetter level,
            final BlockPos pos,
            final CollisionContext context
    ) {
        // Custom shapes apply only when the definition declares some, and they are chosen by the
        // current facing. Otherwise, or when the getter has no entity, the vanilla shape is used.
        if (level.getBlockEntity(pos) instanceof final DefinedMachineEntity host
            && !host.definition.behavior().shapes().isEmpty()) {
            return host.shape(state.getValue(facingProperty()));
        }
        return super.getShape(state, level, pos, context);
    }

    @Override
    protected boolean hasAnalogOutputSignal(final BlockState state) {
        return comparator;
    }

    @Override
    protected int getAnalogOutputSignal(final BlockState state, final Level level, final BlockPos pos) {
        // Gives 0 when there is no entity or it has no redstone feature.
        return level.getBlockEntity(pos) instanceof final DefinedMachineEntity machine
               && machine.screenRedstone() != null
                ? machine.screenRedstone().comparatorLevel()
                : 0;
    }

    @Override
    protected boolean isSignalSource(final BlockState state) {
        // Always reported as a source. The real strength comes from getSignal, which returns 0
        // when there is no redstone feature.
        return true;
    }

    @Override
    public boolean canConnectRedstone(
            final BlockState state,
            final BlockGetter level,
            final BlockPos pos,
            @Nullable final Direction side
    ) {
        // side may be null and is passed to connects unchanged.
        return level.getBlockEntity(pos) instanceof final DefinedMachineEntity machine
               && machine.screenRedstone() != null
               && machine.screenRedstone().connects(side);
    }

    @Override
    protected int getSignal(
            final BlockState state,
            final BlockGetter level,
            final BlockPos pos,
            final Direction side
    ) {
        return level.getBlockEntity(pos) instanceof final DefinedMachineEntity machine
               && machine.screenRedstone() != null
                ? machine.screenRedstone().signal(side)
                : 0;
    }
}
