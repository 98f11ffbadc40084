// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: only the members MMDLib calls, written from its callers.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;

/** The client's copy of a level; it is the stand-in Level with the client side set. */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, RecipeManager recipeManager) {
        super(dimension, registryAccess, recipeManager, true);
    }

    /** One client tick: time advances and the block entities with a client ticker tick. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        for (BlockEntity entity : List.copyOf(blockEntities.values())) {
            BlockState state = entity.getBlockState();
            if (!entity.isRemoved() && state.getBlock() instanceof EntityBlock block) tick(block.getTicker(this, state, entity.getType()), entity, state);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> void tick(BlockEntityTicker<T> ticker, BlockEntity entity, BlockState state) {
        if (ticker != null) ticker.tick(entity.getLevel(), entity.getBlockPos(), state, (T) entity);
    }
}
