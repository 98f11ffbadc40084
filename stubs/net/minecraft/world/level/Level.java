// Stand-in for Minecraft's net.minecraft.world.level.Level: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.ticks.LevelTicks;
import net.neoforged.neoforge.capabilities.BlockCapability;

/** A world held in memory: block states and block entities by position, plus the entities added to it. */
public class Level implements LevelReader {
    /**
     * Build height is fixed at -64 to 320 for every dimension; Minecraft takes the range from the
     * dimension type.
     */
    private static final int MIN_BUILD_HEIGHT = -64;
    private static final int MAX_BUILD_HEIGHT = 320;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    /** NeoForge: block placements are being recorded as snapshots. */
    public boolean captureBlockSnapshots;
    /** NeoForge: recorded snapshots are being restored. */
    public boolean restoringBlockSnapshots;

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final RecipeManager recipeManager;
    private final WorldBorder worldBorder = new WorldBorder();
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    protected final Long2ObjectOpenHashMap<BlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, RecipeManager recipeManager, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.recipeManager = recipeManager;
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() { return isClientSide; }

    public ResourceKey<Level> dimension() { return dimension; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public RecipeManager getRecipeManager() { return recipeManager; }

    public RandomSource getRandom() { return random; }

    public long getGameTime() { return gameTime; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public LevelTicks<Block> getBlockTicks() { return blockTicks; }

    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < MIN_BUILD_HEIGHT || pos.getY() >= MAX_BUILD_HEIGHT; }

    /** Every chunk of an in-memory level is loaded. */
    @Override
    public boolean hasChunkAt(BlockPos pos) { return true; }

    public boolean hasChunksAt(BlockPos from, BlockPos to) { return hasChunkAt(from) && hasChunkAt(to); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside build height this gives plain air, where Minecraft returns void air.
        BlockState state = isOutsideBuildHeight(pos) ? null : blocks.get(pos.asLong());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** The block entity at {@code pos}, created on demand when the block there has one. */
    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.get(pos.asLong());
        if (entity == null) {
            BlockState state = getBlockState(pos);
            if (state.getBlock() instanceof EntityBlock block && (entity = block.newBlockEntity(pos.immutable(), state)) != null) {
                setBlockEntity(entity);
            }
        }
        return entity;
    }

    public void setBlockEntity(BlockEntity entity) {
        BlockPos pos = entity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        entity.setLevel(this);
        entity.clearRemoved();
        BlockEntity previous = blockEntities.put(pos.asLong(), entity);
        if (previous != null && previous != entity) previous.setRemoved();
        entity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.remove(pos.asLong());
        if (entity != null) entity.setRemoved();
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(pos.asLong());
        else blocks.put(pos.asLong(), state);
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (!isClientSide) old.onRemove(this, pos, state, moved);
        else if (!old.is(state.getBlock()) && old.hasBlockEntity()) removeBlockEntity(pos);
        // While capturing, placement callbacks are skipped but no snapshot is recorded, unlike
        // NeoForge, which stores one for each change.
        if (!isClientSide && !captureBlockSnapshots) state.onPlace(this, pos, old, moved);
        if (state.hasBlockEntity()) {
            BlockEntity entity = blockEntities.get(pos.asLong());
            if (entity == null) getBlockEntity(pos);
            else entity.setBlockState(state);
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, old.getBlock());
            if (state.hasAnalogOutputSignal()) updateNeighbourForOutputSignal(pos, state.getBlock());
        }
        // The neighbours' shapes follow (vanilla passes the flags on without UPDATE_NEIGHBORS and UPDATE_SUPPRESS_DROPS).
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) state.updateNeighbourShapes(this, pos, flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS));
        return true;
    }

    /** The positions holding a block other than air (what a server level's random ticks draw from). */
    protected long[] blockPositions() { return blocks.keySet().toLongArray(); }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always leaves air; Minecraft leaves the fluid's block, so a waterlogged block becomes
        // water.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            getBlockState(neighbor).handleNeighborChanged(this, neighbor, block, pos, false);
        }
    }

    /** Tells the horizontal neighbours (where comparators read from) that this block's output changed. */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
        // Minecraft also passes the change through a conducting neighbour to the block behind it;
        // here only the four adjacent blocks hear it.
        for (Direction direction : Direction.values()) {
            if (direction.getAxis() == Direction.Axis.Y) continue;
            BlockPos neighbor = pos.relative(direction);
            getBlockState(neighbor).handleNeighborChanged(this, neighbor, block, pos, false);
        }
    }

    public void scheduleTick(BlockPos pos, Block block, int delay) {
        blockTicks.schedule(pos, block, gameTime + delay);
    }

    /** The power at {@code pos} seen from {@code direction}: its own output, or what a conducting block is powered with. */
    public int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        return state.isRedstoneConductor(this, pos) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    private int getDirectSignalTo(BlockPos pos) {
        int signal = 0;
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            signal = Math.max(signal, getBlockState(neighbor).getDirectSignal(this, neighbor, direction));
        }
        return signal;
    }

    /** Whether any neighbour sends power into {@code pos}. */
    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction direction : Direction.values()) if (getSignal(pos.relative(direction), direction) > 0) return true;
        return false;
    }

    public boolean mayInteract(Player player, BlockPos pos) { return true; }

    /** NeoForge: the capability the block (or its block entity) at {@code pos} provides. */
    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable BlockState state,
                                  @Nullable BlockEntity blockEntity, @Nullable C context) {
        return capability.getCapability(this, pos, state, blockEntity, context);
    }

    /** NeoForge: drops cached capabilities at {@code pos}; nothing is cached here. */
    public void invalidateCapabilities(BlockPos pos) {}

    /** Sends the change to clients; there are none to notify. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    /** Plays a sound; there is no audio. */
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public boolean addFreshEntity(Entity entity) {
        if (isClientSide || entity.isRemoved() || entities.stream().anyMatch(e -> e.getUUID().equals(entity.getUUID()))) return false;
        entities.add(entity);
        return true;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(area)
                    && filter.test(type.cast(entity))) result.add(type.cast(entity));
        }
        return result;
    }

    /** No block collision shape and no other entity overlaps the entity's box. */
    public boolean noCollision(Entity entity) {
        AABB box = entity.getBoundingBox();
        for (Entity other : entities) {
            // Every live entity counts here; Minecraft only counts entities that can be collided
            // with, such as boats.
            if (other != entity && !other.isRemoved() && other.getBoundingBox().intersects(box)) return false;
        }
        return !collides(box);
    }

    /** No entity stands inside the shape {@code state} would have at {@code pos}. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        for (AABB part : state.getCollisionShape(this, pos, context).toAabbs()) {
            AABB placed = part.move(pos);
            for (Entity entity : entities) {
                // Any live entity blocks here; Minecraft ignores entities that don't block
                // building, such as dropped items.
                if (!entity.isRemoved() && entity.getBoundingBox().intersects(placed)) return false;
            }
        }
        return true;
    }

    private boolean collides(AABB box) {
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y <= (int) Math.floor(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    for (AABB part : getBlockState(pos).getCollisionShape(this, pos, CollisionContext.empty()).toAabbs()) {
                        if (part.move(pos).intersects(box)) return true;
                    }
                }
        return false;
    }
}
