// Stand-in for Minecraft's net.minecraft.world.level.block.Block: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level.block;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    @Override
    public Item asItem() { return Item.byBlock(this); }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {}

    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {}

    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { return state; }

    /** A player broke the block with a tool able to harvest it: its drops fall. */
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, @Nullable net.minecraft.world.level.block.entity.BlockEntity blockEntity, ItemStack tool) {
        // Vanilla first awards the block-mined stat and adds 0.005 food exhaustion to the player.
        // This stub only drops the resources.
        dropResources(state, level, pos, blockEntity, player, tool);
    }

    /** The block's loot table: {@code <namespace>:blocks/<path>}. */
    public ResourceLocation getLootTable() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        // Here the table is always derived from the registry name. Vanilla takes the loot table
        // key from the block's properties, which may name another table or none.
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "blocks/" + id.getPath());
    }

    public static java.util.List<ItemStack> getDrops(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos,
                                                     @Nullable net.minecraft.world.level.block.entity.BlockEntity blockEntity, @Nullable Entity entity, ItemStack tool) {
        // Only the tool and the state reach the loot table here. Vanilla also puts the position,
        // the entity and the block entity into the loot context.
        return net.minecraft.world.level.storage.loot.LootTable.get(state.getBlock().getLootTable()).getRandomItems(tool, state);
    }

    /** NeoForge: the drops become item entities, BlockDropsEvent may change them, then they enter the level. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable net.minecraft.world.level.block.entity.BlockEntity blockEntity,
                                     @Nullable Entity entity, ItemStack tool) {
        if (!(level instanceof net.minecraft.server.level.ServerLevel server)) return;
        var drops = new java.util.ArrayList<net.minecraft.world.entity.item.ItemEntity>();
        for (ItemStack stack : getDrops(state, server, pos, blockEntity, entity, tool)) {
            var item = new net.minecraft.world.entity.item.ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            item.setDefaultPickUpDelay();
            drops.add(item);
        }
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.level.BlockDropsEvent(server, pos, state, blockEntity, drops, entity, tool));
        if (!event.isCanceled()) event.getDrops().forEach(level::addFreshEntity);
    }

    /** NeoForge: whether redstone dust next to this block bends toward it. */
    public boolean canConnectRedstone(BlockState state, BlockGetter level, BlockPos pos, @Nullable Direction direction) {
        return state.isSignalSource() && direction != null;
    }

    /** NeoForge: the block was destroyed by an explosion. */
    public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {
        // NeoForge then also calls wasExploded on the block. This stub only sets the position to
        // air.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_ALL);
    }

    /** Replaces {@code oldState} with {@code newState}, destroying the block when the new state is air. */
    public static void updateOrDestroy(BlockState oldState, BlockState newState, Level level, BlockPos pos, int flags) {
        if (newState == oldState) return;
        if (newState.isAir()) {
            // Vanilla's level.destroyBlock: the block's drops fall unless suppressed.
            if (!level.isClientSide && (flags & UPDATE_SUPPRESS_DROPS) == 0) dropResources(oldState, level, pos, level.getBlockEntity(pos), null, ItemStack.EMPTY);
            if (!level.isClientSide) level.removeBlock(pos, (flags & UPDATE_MOVE_BY_PISTON) != 0);
        } else {
            // Vanilla clears UPDATE_SUPPRESS_DROPS (32) from the flags before calling setBlock.
            // Here the flags pass through unchanged.
            level.setBlock(pos, newState, flags);
        }
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
