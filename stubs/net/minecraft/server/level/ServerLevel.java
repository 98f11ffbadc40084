// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: only the members MMDLib calls, written from its callers.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    /** The randomTickSpeed game rule: random ticks per 16x16x16 section and tick (3 by default; 4096 ticks every block). */
    public int randomTickSpeed = 3;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), server.getRecipeManager(), false);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    /** One game tick: time advances, due block ticks run, block entities with a ticker tick, then the entities. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        for (Block block : getBlockTicks().dueTypes(gameTime)) {
            for (BlockPos pos : getBlockTicks().takeDue(block, gameTime)) {
                BlockState state = getBlockState(pos);
                if (state.is(block)) state.tick(this, pos, random);
            }
        }
        // Random ticks: each randomly ticking block has randomTickSpeed chances in 4096 (vanilla's per-section draw).
        for (long packed : blockPositions()) {
            BlockPos pos = BlockPos.of(packed);
            BlockState state = getBlockState(pos);
            if (state.isRandomlyTicking() && random.nextInt(4096) < randomTickSpeed) state.randomTick(this, pos, random);
        }
        for (BlockEntity entity : List.copyOf(blockEntities.values())) {
            BlockState state = entity.getBlockState();
            if (!entity.isRemoved() && state.getBlock() instanceof EntityBlock block) tick(block.getTicker(this, state, entity.getType()), entity, state);
        }
        for (Entity entity : List.copyOf(entities)) if (!entity.isRemoved()) entity.tick();
        entities.removeIf(Entity::isRemoved);
    }

    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> void tick(BlockEntityTicker<T> ticker, BlockEntity entity, BlockState state) {
        if (ticker != null) ticker.tick(entity.getLevel(), entity.getBlockPos(), state, (T) entity);
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        for (Entity entity : entities) if (entity.getUUID().equals(uuid)) return entity;
        return null;
    }

    /** The block goes to the client at the end of the tick. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        net.neoforged.fml.startup.IntegratedClient.blockChanged(this, pos);
    }

    @Override
    public boolean mayInteract(Player player, BlockPos pos) { return getWorldBorder().isWithinBounds(pos); }
}
