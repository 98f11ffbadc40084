/*
 * A material-backed digging tool whose mining speed and correct-tool check come from the
 * scythe-harvestable block tag. When a server player breaks a tagged block, mineBlock also breaks
 * each tagged block in the eight surrounding positions on the same layer. It does this through the
 * player's game mode, so every neighbor goes through the normal block-breaking path.
 */
package zone.moddev.mc.lib.common.runtime;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import zone.moddev.mc.lib.common.types.MMDMaterial;

public final class ScytheItem extends DiggerItem implements MaterialBacked {
    /**
     * Per-thread reentrancy flag. destroyBlock calls back into mineBlock for the held stack, and
     * this flag keeps those nested calls from starting another sweep.
     */
    private static final ThreadLocal<Boolean> HARVESTING = ThreadLocal.withInitial(() -> false);
    private final MMDMaterial material;

    public ScytheItem(MMDMaterial material, MaterialToolTier tier, Item.Properties properties) {
        super(
                tier,
                RuntimeTags.SCYTHE_HARVESTABLE,
                properties.attributes(createAttributes(tier, 0f, 0f))
        );
        this.material = material;
    }

    @Override
    public MMDMaterial material() {
        return material;
    }

    @Override
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos position, LivingEntity miner) {
        boolean result = super.mineBlock(stack, level, state, position, miner);
        if (
                level.isClientSide ||
                !(miner instanceof ServerPlayer player) ||
                HARVESTING.get() ||
                !state.is(RuntimeTags.SCYTHE_HARVESTABLE) ||
                stack.isEmpty()
        ) {
            return result;
        }
        HARVESTING.set(true);
        try {
            // Visits the 3x3 square around the broken block at its own height and skips the
            // centre, giving eight offsets from (-1,0,-1) to (1,0,1).
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) {
                        continue;
                    }
                    // Stops the sweep once the scythe has broken from wear partway through.
                    if (stack.isEmpty()) {
                        return result;
                    }
                    BlockPos target = position.offset(dx, 0, dz);
                    if (level.getBlockState(target).is(RuntimeTags.SCYTHE_HARVESTABLE)) {
                        player.gameMode.destroyBlock(target);
                    }
                }
            }
        } finally {
            // remove() restores the false initial value even when breaking a block throws.
            HARVESTING.remove();
        }
        return result;
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            Item.TooltipContext context,
            List<Component> tooltip,
            TooltipFlag flag
    ) {
    }
}
