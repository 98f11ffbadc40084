/*
 * Turns items into crushing-recipe outputs in two ways: crush handles a hammer used on a block
 * face, an item entity or the air, and harvest rewrites the drop list of a block being broken.
 * Both ways get the output from crushResult, which rejects block items the hammer could not
 * harvest and otherwise asks the recipe manager for a matching crushing recipe. Remaining
 * durability caps the work, and each input item crushed costs one point. The one exception is a
 * gem-free ore block, which is crushed whole for a single point. Output is split into stacks no
 * larger than the item's max stack size.
 */
package zone.moddev.mc.lib.common.runtime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.Tags;

import zone.moddev.mc.lib.MMDLibConfig;
import zone.moddev.mc.lib.api.MaterialEventContexts;
import zone.moddev.mc.lib.common.recipes.CrushingRecipe;

public final class CrackhammerEvents {
    private CrackhammerEvents() {
    }

    public static final ResourceLocation CRUSH =
            ResourceLocation.parse("mmdlib:crackhammer_crush");
    public static final ResourceLocation HARVEST =
            ResourceLocation.parse("mmdlib:crackhammer_harvest");

    /**
     * Runs on the server only. It gathers candidate item entities according to the kind of target,
     * then passes them to the private crush, which acts on at most one of them.
     */
    public static void crush(Player player, MaterialEventContexts.ToolTarget target) {
        var level = player.level();
        if (level.isClientSide()) return;

        var items = switch (target) {
            // Only the top face counts. It collects live, non-empty item entities inside the
            // one-block space above the clicked block, and any other face yields an empty list.
            case MaterialEventContexts.BlockTarget block -> block.face() == Direction.UP
                    ? level.getEntitiesOfClass(ItemEntity.class, new AABB(block.position().above()),
                    entity -> entity.isAlive() && !entity.getItem().isEmpty()) : List.<ItemEntity>of();
            // A targeted entity is used only when it is itself a live dropped item with a
            // non-empty stack.
            case MaterialEventContexts.EntityTarget entity ->
                    entity.entity() instanceof ItemEntity item && item.isAlive() && !item.getItem().isEmpty()
                            ? List.of(item) : List.<ItemEntity>of();
            // With nothing targeted, dropped items along the line of sight are used, nearest
            // first.
            case MaterialEventContexts.AirTarget air -> itemsInSight(level, player);
        };

        crush(level, player, target.hand(), target.stack(), items);
    }

    public static void harvest(Player player, MaterialEventContexts.Harvest harvest) {
        var tool = player.getMainHandItem();
        // The hammer must still be in the main hand, because durability is read from and charged
        // to that stack.
        if (!ItemStack.isSameItem(tool, harvest.tool())) return;

        var level = harvest.level();
        // Unbreakable tools get Integer.MAX_VALUE, so the loop below is limited only by the drops.
        // For example, max damage 250 with damage 240 leaves 10.
        int remainingDurability = tool.isDamageableItem()
                ? Math.max(0, tool.getMaxDamage() - tool.getDamageValue()) : Integer.MAX_VALUE;

        // Ores without gem drops are crushed as a whole block for a single point of durability
        if (remainingDurability > 0 && harvest.state().is(Tags.Blocks.ORES)
                && !harvest.drops().isEmpty() && harvest.drops().stream()
                .noneMatch(drop -> isGem(drop.getItem()))) {
            // The block itself is the recipe input. If it has a recipe, every drop is replaced by
            // one entity that takes the first drop's position and motion.
            var stack = crushResult(level, tool, new ItemStack(harvest.state().getBlock()));
            if (!stack.isEmpty()) {
                var first = harvest.drops().getFirst();
                var item = new ItemEntity(level, first.getX(), first.getY(), first.getZ(), stack);
                item.setDeltaMovement(first.getDeltaMovement());
                item.setDefaultPickUpDelay();
                // Clearing must come after the new entity is built, because its position and
                // motion are read from the first drop.
                harvest.drops().clear();
                harvest.drops().add(item);
                tool.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
                return;
            }
        }

        int durabilityUsed = 0;
        var results = new ArrayList<ItemEntity>();
        var iterator = harvest.drops().iterator();

        // Stops once spent durability reaches the remainder. Gem drops and drops without a recipe
        // are left as they are.
        while (iterator.hasNext() && durabilityUsed < remainingDurability) {
            var drop = iterator.next();
            var input = drop.getItem();
            if (isGem(input)) continue;

            var stack = crushResult(level, tool, input);
            if (stack.isEmpty()) continue;

            // For example, a drop of 5 with 3 durability left gives 3 operations, leaves 2 in the
            // drop and costs the tool 3.
            var operations = Math.min(input.getCount(), remainingDurability - durabilityUsed);
            durabilityUsed += operations;
            // A fully consumed drop is removed through the iterator. A partial one is shrunk and
            // set back on its entity.
            if (operations == input.getCount()) iterator.remove();
            else {
                input.shrink(operations);
                drop.setItem(input);
            }

            // multiplyExact throws ArithmeticException on int overflow instead of wrapping. For
            // example, a result of 2 over 40 operations with max stack 64 makes 80, split as 64
            // then 16.
            int count = Math.multiplyExact(stack.getCount(), operations);
            while (count > 0) {
                var split = stack.copy();
                split.setCount(Math.min(split.getMaxStackSize(), count));
                count -= split.getCount();

                var item = new ItemEntity(level, drop.getX(), drop.getY(), drop.getZ(), split);
                item.setDeltaMovement(drop.getDeltaMovement());
                item.setDefaultPickUpDelay();
                results.add(item);
            }
        }

        // New entities are added only after the loop so the iteration over drops is not disturbed.
        harvest.drops().addAll(results);
        if (durabilityUsed > 0) tool.hurtAndBreak(durabilityUsed, player, EquipmentSlot.MAINHAND);
    }

    private static ItemStack crushResult(Level level, ItemStack hammer, ItemStack input) {
        if (input.isEmpty() || !canCrushDroppedBlock(hammer, input)) return ItemStack.EMPTY;
        var recipeInput = new SingleRecipeInput(input);
        return level.getRecipeManager()
                .getRecipeFor(CrushingRecipe.TYPE.get(), recipeInput, level)
                .map(recipe -> recipe.value().assemble(recipeInput, level.registryAccess()))
                .orElse(ItemStack.EMPTY);
    }

    private static List<ItemEntity> itemsInSight(Level level, Player player) {
        var start = player.getEyePosition();
        var end = start.add(player.getViewVector(1.0F).scale(player.blockInteractionRange()));
        end = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getLocation();
        // end is reassigned above, so this effectively final copy is what the lambda can capture.
        var target = end;
        // The ray runs from the eye out to the block interaction range and stops at the first
        // collider block, ignoring fluids. The box around the ray is a coarse filter, and each
        // item's box, grown by 0.15, must actually meet the segment.
        var items = level.getEntitiesOfClass(ItemEntity.class, new AABB(start, end).inflate(0.25),
                entity -> entity.isAlive() && !entity.getItem().isEmpty()
                        && entity.getBoundingBox().inflate(0.15).clip(start, target).isPresent());
        items.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(start)));
        return items;
    }

    /**
     * Walks the items in order and crushes only the first one that has a recipe, then returns.
     */
    private static void crush(Level level, Player player, InteractionHand hand, ItemStack hammer,
                              List<ItemEntity> items) {
        for (var entity : items) {
            var input = entity.getItem();
            var result = crushResult(level, hammer, input);
            if (result.isEmpty()) continue;

            // Sneaking crushes the whole stack. Otherwise the configured count caps it, so a
            // config of 1 on a stack of 16 crushes 1.
            int requested = player.isShiftKeyDown()
                    ? input.getCount() : Math.min(input.getCount(), MMDLibConfig.CRACKHAMMER_CRUSH_COUNT.getAsInt());
            // A non-damageable hammer treats the requested count as its remaining durability, so
            // durability never limits it.
            int remainingDurability = hammer.isDamageableItem()
                    ? Math.max(0, hammer.getMaxDamage() - hammer.getDamageValue()) : requested;
            int operations = Math.min(requested, remainingDurability);
            // Returns rather than skipping: with no durability left, or a configured count of
            // zero, no later item is tried either.
            if (operations == 0) return;

            input.shrink(operations);
            if (input.isEmpty()) entity.discard();
            else entity.setItem(input);
            spawnOutputs(level, entity, result, operations);
            hammer.hurtAndBreak(operations, player, LivingEntity.getSlotForHand(hand));
            level.playSound(null, entity.blockPosition(), SoundEvents.GRAVEL_BREAK, SoundSource.BLOCKS,
                    0.5F, 0.5F + level.random.nextFloat() * 0.3F);
            return;
        }
    }

    /**
     * Matches a tag whose path is exactly "gems" or starts with "gems/", in any namespace.
     */
    private static boolean isGem(ItemStack stack) {
        return stack.getTags().anyMatch(tag -> {
            var path = tag.location().getPath();
            return path.equals("gems") || path.startsWith("gems/");
        });
    }

    /**
     * Non-block items always pass. Block items need a hammer that could harvest the block's
     * default state.
     */
    private static boolean canCrushDroppedBlock(ItemStack hammer, ItemStack input) {
        if (input.getItem() instanceof BlockItem blockItem) {
            return canHarvest(hammer, blockItem.getBlock().defaultBlockState());
        }
        return true;
    }

    private static boolean canHarvest(ItemStack hammer, BlockState state) {
        return !state.requiresCorrectToolForDrops() || hammer.isCorrectToolForDrops(state);
    }

    /**
     * Same splitting as in harvest, but the stacks are spawned straight into the level at the
     * source's position without copying its motion.
     */
    private static void spawnOutputs(Level level, ItemEntity source, ItemStack result, int operations) {
        int count = Math.multiplyExact(result.getCount(), operations);
        while (count > 0) {
            var stack = result.copy();
            stack.setCount(Math.min(stack.getMaxStackSize(), count));
            count -= stack.getCount();
            var item = new ItemEntity(level, source.getX(), source.getY(), source.getZ(), stack);
            item.setDefaultPickUpDelay();
            level.addFreshEntity(item);
        }
    }
}
