/*
 * Turns NeoForge gameplay events into material event dispatches, and does nothing until register
 * has subscribed its listeners to a bus. For an item event, resolve looks up the stack's registry
 * key, finds the item definition and picks a handler id with binding. Block events do the same
 * lookup through the block functions instead. The bridge hands a context object to events.dispatch
 * and, for some events, reads the context back afterwards (cancelled, duration, result stack,
 * consumed) to change the game event. No handler is called when nothing is bound, or when a stack
 * is empty or undefined.
 */
package zone.moddev.mc.lib.common.runtime;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import zone.moddev.mc.lib.api.MaterialEvent;
import zone.moddev.mc.lib.api.MaterialEventContexts;
import zone.moddev.mc.lib.api.MaterialEventTypes;
import zone.moddev.mc.lib.api.MaterialEvents;
import zone.moddev.mc.lib.common.types.MMDBlock;
import zone.moddev.mc.lib.common.types.MMDItem;
import zone.moddev.mc.lib.common.types.MMDMaterial;

public final class ItemEventBridge {
    /**
     * These slots are scanned on each player tick: the four armor slots, then both hands. The
     * order also sets the order in which distinct handler ids are dispatched.
     */
    private static final List<EquipmentSlot> TICK_SLOTS = List.of(
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND);

    /**
     * Receives the resolved handler id, the event type and the context for every dispatch.
     */
    private final MaterialEvents events;
    /**
     * Returns null for an item with no definition; resolve treats that as nothing bound.
     */
    private final Function<ResourceLocation, MMDItem> definitions;
    /**
     * May yield null; binding then consults only the definition's own map.
     */
    private final Function<ResourceLocation, MMDMaterial> materials;
    /**
     * Returns null for a block with no definition, which skips every block-side handler.
     */
    private final Function<ResourceLocation, MMDBlock> blockDefinitions;
    private final Function<ResourceLocation, MMDMaterial> blockMaterials;

    public ItemEventBridge(MaterialEvents events, Function<ResourceLocation, MMDItem> definitions,
                           Function<ResourceLocation, MMDMaterial> materials,
                           Function<ResourceLocation, MMDBlock> blockDefinitions,
                           Function<ResourceLocation, MMDMaterial> blockMaterials) {
        // Null arguments fail here at construction rather than later, when the first event
        // arrives.
        this.events = Objects.requireNonNull(events);
        this.definitions = Objects.requireNonNull(definitions);
        this.materials = Objects.requireNonNull(materials);
        this.blockDefinitions = Objects.requireNonNull(blockDefinitions);
        this.blockMaterials = Objects.requireNonNull(blockMaterials);
    }

    /**
     * NeoForge infers each listener's event class from the method reference's parameter type, so
     * the methods' parameter types decide which events are heard.
     */
    public void register(IEventBus bus) {
        bus.addListener(this::rightClickBlock);
        bus.addListener(this::rightClickItem);
        bus.addListener(this::interactEntity);
        bus.addListener(this::leftClickBlock);
        bus.addListener(this::leftClickEmpty);
        bus.addListener(this::attackEntity);
        bus.addListener(this::blockDrops);
        bus.addListener(this::playerTick);
        bus.addListener(this::projectileDamage);
        bus.addListener(this::projectileHit);
        bus.addListener(this::useStart);
        bus.addListener(this::useTick);
        bus.addListener(this::useStop);
        bus.addListener(this::useFinish);
        bus.addListener(this::meleeHit);
        bus.addListener(this::blockBreak);
        bus.addListener(this::blockPlace);
    }

    /**
     * The duration is always written back. The context was seeded with the event's own duration,
     * so it stays unchanged unless a handler sets it.
     */
    private void useStart(LivingEntityUseItemEvent.Start event) {
        var use = use(event, MaterialEventContexts.UsePhase.START, MaterialEventTypes.ITEM_USE_START);
        if (use == null) return;
        event.setDuration(use.duration());
        if (use.cancelled()) event.setCanceled(true);
    }

    /**
     * A handler can stop an ongoing use on any tick by cancelling.
     */
    private void useTick(LivingEntityUseItemEvent.Tick event) {
        var use = use(event, MaterialEventContexts.UsePhase.TICK, MaterialEventTypes.ITEM_USE_TICK);
        if (use != null && use.cancelled()) event.setCanceled(true);
    }

    /**
     * Only a notification: nothing is read back from the context.
     */
    private void useStop(LivingEntityUseItemEvent.Stop event) {
        use(event, MaterialEventContexts.UsePhase.STOP, MaterialEventTypes.ITEM_USE_STOP);
    }

    /**
     * Builds its own context rather than using the helper, because the result slot must start as
     * the event's result stack. Whatever the handlers leave there replaces what the entity ends up
     * holding.
     */
    private void useFinish(LivingEntityUseItemEvent.Finish event) {
        var id = resolve(event.getItem(), MaterialEventTypes.ITEM_USE_FINISH);
        if (id == null) return;
        var use = new MaterialEventContexts.ItemUse(MaterialEventContexts.UsePhase.FINISH,
                event.getEntity(), event.getItem(), event.getDuration(), event.getResultStack());
        events.dispatch(id, MaterialEventTypes.ITEM_USE_FINISH, use);
        event.setResultStack(use.result());
    }

    /**
     * Returns null when no handler is bound, so callers must check before reading the context. The
     * result slot is seeded with the used item, and callers read only duration and cancelled.
     */
    private MaterialEventContexts.ItemUse use(LivingEntityUseItemEvent event,
                                              MaterialEventContexts.UsePhase phase,
                                              MaterialEvent<MaterialEventContexts.ItemUse> type) {
        var id = resolve(event.getItem(), type);
        if (id == null) return null;
        var use = new MaterialEventContexts.ItemUse(
                phase, event.getEntity(), event.getItem(), event.getDuration(), event.getItem());
        events.dispatch(id, type, use);
        return use;
    }

    /**
     * Runs on the server for direct melee hits only. A projectile hit has the projectile as its
     * direct entity, so it fails the attacker check and goes to projectileHit instead. The context
     * gets the damage after reductions, and the weapon is always the attacker's main-hand item.
     */
    private void meleeHit(LivingDamageEvent.Post event) {
        var target = event.getEntity();
        var source = event.getSource();
        if (target.level().isClientSide || !(source.getEntity() instanceof LivingEntity attacker)
                || source.getDirectEntity() != attacker
                || !(source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO))) return;
        var stack = attacker.getMainHandItem();
        dispatch(stack, MaterialEventTypes.ITEM_HIT,
                new MaterialEventContexts.ItemHit(attacker, target, stack, event.getNewDamage()));
    }

    /**
     * Runs only on the server and shares one context between the tool's handler and the block's
     * handler. The item handler runs first, and if it cancels, the block handler is skipped and
     * the break is cancelled. A cancellation by the block handler also cancels the break.
     */
    private void blockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Player player = event.getPlayer();
        var tool = player.getMainHandItem();
        // While MaterialEventContexts.BlockBreak.mining() reports true, no item handler is
        // resolved, and only the block's own binding can fire.
        var itemHandler = MaterialEventContexts.BlockBreak.mining() ? null
                : resolve(tool, MaterialEventTypes.ITEM_BREAK_BLOCK);
        var block = BuiltInRegistries.BLOCK.getKey(event.getState().getBlock());
        var definition = blockDefinitions.apply(block);
        var blockHandler = definition == null ? null : binding(definition.events(),
                blockMaterials.apply(block), MaterialEventTypes.BLOCK_BROKEN.name());
        // Returning early avoids building the context and the extra ray cast in face.
        if (itemHandler == null && blockHandler == null) return;
        var context = new MaterialEventContexts.BlockBreak(player, level,
                event.getPos(), event.getState(), tool, face(player, event));
        if (itemHandler != null) events.dispatch(itemHandler, MaterialEventTypes.ITEM_BREAK_BLOCK, context);
        if (blockHandler != null && !context.cancelled()) {
            events.dispatch(blockHandler, MaterialEventTypes.BLOCK_BROKEN, context);
        }
        if (context.cancelled()) event.setCanceled(true);
    }

    /**
     * Casts the player's look ray again, with one block of slack past the interaction range, and
     * ignores fluids. It returns the hit face only when the ray lands on the block being broken,
     * and returns null otherwise.
     */
    private static Direction face(Player player, BlockEvent.BreakEvent event) {
        var hit = player.pick(player.blockInteractionRange() + 1.0, 0, false);
        return hit instanceof BlockHitResult block && block.getBlockPos().equals(event.getPos())
                ? block.getDirection() : null;
    }

    /**
     * getLevel may return a LevelAccessor that is not a Level, such as during world generation;
     * such placements are ignored.
     */
    private void blockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof Level level)) return;
        var placed = event.getPlacedBlock();
        var block = BuiltInRegistries.BLOCK.getKey(placed.getBlock());
        var definition = blockDefinitions.apply(block);
        if (definition == null) return;
        var id = binding(definition.events(), blockMaterials.apply(block),
                MaterialEventTypes.BLOCK_PLACED.name());
        if (id != null) {
            events.dispatch(id, MaterialEventTypes.BLOCK_PLACED,
                    new MaterialEventContexts.BlockAction(level, event.getPos(), placed, event.getEntity()));
        }
    }

    /**
     * A block handler that marks its use as consumed ends the interaction, with a success result
     * on either side, and the tool handler never runs. Otherwise the held item's right-click
     * handler runs with the block as its target.
     */
    private void rightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        var level = event.getLevel();
        var stack = event.getItemStack();
        var player = event.getEntity();
        var state = level.getBlockState(event.getPos());
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        // The block handler is skipped only when the player is sneaking and holding something in
        // either hand. For example, sneaking with both hands empty still reaches the block
        // handler.
        if (!player.isSecondaryUseActive() || !holding) {
            var blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            var definition = blockDefinitions.apply(blockId);
            var blockEvent = definition == null ? null : binding(definition.events(),
                    blockMaterials.apply(blockId), MaterialEventTypes.BLOCK_RIGHT_CLICK.name());
            if (blockEvent != null) {
                var use = new MaterialEventContexts.BlockUse(
                        level, event.getPos(), state, event.getHitVec().getDirection(), event.getHand(), stack);
                events.dispatch(blockEvent, MaterialEventTypes.BLOCK_RIGHT_CLICK,
                        new MaterialEventContexts.BlockClick(player, use));
                if (use.consumed()) {
                    event.setCanceled(true);
                    event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
                    return;
                }
            }
        }
        // The state is read again so that the tool handler sees any change the block handler made
        // to the block.
        dispatch(stack, MaterialEventTypes.TOOL_RIGHT_CLICK,
                new MaterialEventContexts.ToolUse(event.getEntity(),
                        new MaterialEventContexts.BlockTarget(level, event.getPos(),
                                level.getBlockState(event.getPos()),
                                event.getHitVec().getDirection(), event.getHand(), stack)));
    }

    /**
     * The hand's stack is passed along, so an off-hand click resolves the off-hand item.
     */
    private void rightClickItem(PlayerInteractEvent.RightClickItem event) {
        dispatch(event.getItemStack(), MaterialEventTypes.TOOL_RIGHT_CLICK,
                new MaterialEventContexts.ToolUse(event.getEntity(),
                        new MaterialEventContexts.AirTarget(event.getHand(), event.getItemStack())));
    }

    private void interactEntity(PlayerInteractEvent.EntityInteract event) {
        dispatch(event.getItemStack(), MaterialEventTypes.TOOL_RIGHT_CLICK,
                new MaterialEventContexts.ToolUse(event.getEntity(),
                        new MaterialEventContexts.EntityTarget(event.getTarget(), event.getHand(),
                                event.getItemStack())));
    }

    /**
     * Only the START action with a known face is dispatched, so any other action from the same
     * click does not fire the tool handler again.
     */
    private void leftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START
                || event.getFace() == null) return;
        var level = event.getLevel();
        var stack = event.getItemStack();
        dispatch(stack, MaterialEventTypes.TOOL_LEFT_CLICK,
                new MaterialEventContexts.ToolUse(event.getEntity(),
                        new MaterialEventContexts.BlockTarget(level, event.getPos(),
                                level.getBlockState(event.getPos()), event.getFace(),
                                event.getHand(), stack)));
    }

    private void leftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
        dispatch(event.getItemStack(), MaterialEventTypes.TOOL_LEFT_CLICK,
                new MaterialEventContexts.ToolUse(event.getEntity(),
                        new MaterialEventContexts.AirTarget(event.getHand(), event.getItemStack())));
    }

    /**
     * Resolves the main-hand item twice, once per event type, so an item may bind the left-click
     * event, the weapon-hit event, both or neither. Weapon hits fire only for living targets.
     */
    private void attackEntity(AttackEntityEvent event) {
        Player player = event.getEntity();
        var tool = player.getMainHandItem();
        dispatch(tool, MaterialEventTypes.TOOL_LEFT_CLICK, new MaterialEventContexts.ToolUse(player,
                new MaterialEventContexts.EntityTarget(event.getTarget(), InteractionHand.MAIN_HAND, tool)));
        if (event.getTarget() instanceof LivingEntity target) {
            dispatch(tool, MaterialEventTypes.WEAPON_HIT,
                    new MaterialEventContexts.WeaponUse(player, target));
        }
    }

    /**
     * Only breaks by a player are forwarded. The event's tool and drops are handed to the harvest
     * context.
     */
    private void blockDrops(BlockDropsEvent event) {
        if (!(event.getBreaker() instanceof Player player)) return;
        dispatch(event.getTool(), MaterialEventTypes.TOOL_HARVEST,
                new MaterialEventContexts.ToolHarvest(player,
                        new MaterialEventContexts.Harvest(event.getLevel(), event.getPos(),
                                event.getState(), event.getTool(), event.getDrops())));
    }

    /**
     * The LinkedHashSet removes duplicate handler ids while keeping slot order. For example, a
     * helmet and boots bound to the same id give one dispatch per tick, not two. The context is
     * the player itself.
     */
    private void playerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        var callbacks = new LinkedHashSet<ResourceLocation>();
        for (var slot : TICK_SLOTS) {
            var id = resolve(player.getItemBySlot(slot), MaterialEventTypes.PLAYER_TICK);
            if (id != null) callbacks.add(id);
        }
        for (var id : callbacks) {
            events.dispatch(id, MaterialEventTypes.PLAYER_TICK, player);
        }
    }

    /**
     * Fires on the server for incoming damage from any projectile, before it is applied. The
     * event's damage container is handed to the handler.
     */
    private void projectileDamage(LivingIncomingDamageEvent event) {
        var target = event.getEntity();
        if (!target.level().isClientSide && event.getSource().getDirectEntity() instanceof Projectile projectile) {
            var ammunition = ammunition(projectile);
            dispatch(ammunition, MaterialEventTypes.PROJECTILE_DAMAGE,
                    new MaterialEventContexts.ProjectileDamage(projectile, target, ammunition, event.getContainer()));
        }
    }

    /**
     * Runs after damage has been applied. It never overlaps meleeHit for the same hit, because a
     * projectile cannot be the living attacker that meleeHit requires.
     */
    private void projectileHit(LivingDamageEvent.Post event) {
        var target = event.getEntity();
        if (!target.level().isClientSide && event.getSource().getDirectEntity() instanceof Projectile projectile) {
            var ammunition = ammunition(projectile);
            dispatch(ammunition, MaterialEventTypes.PROJECTILE_HIT,
                    new MaterialEventContexts.ProjectileHit(projectile, target, ammunition));
        }
    }

    /**
     * An arrow reports the item stack it was created from, and an item-displaying projectile
     * reports its displayed item. Anything else yields EMPTY, which resolve turns into no
     * dispatch.
     */
    private static ItemStack ammunition(Projectile projectile) {
        if (projectile instanceof AbstractArrow arrow) return arrow.getPickupItemStackOrigin();
        if (projectile instanceof ItemSupplier supplier) return supplier.getItem();
        return ItemStack.EMPTY;
    }

    private <C> void dispatch(ItemStack stack, MaterialEvent<C> event, C context) {
        var id = resolve(stack, event);
        if (id != null) events.dispatch(id, event, context);
    }

    /**
     * Empty stacks are rejected before any registry lookup, so air never reaches the definition
     * function.
     */
    private ResourceLocation resolve(ItemStack stack, MaterialEvent<?> event) {
        if (stack.isEmpty()) return null;
        var item = BuiltInRegistries.ITEM.getKey(stack.getItem());
        var definition = definitions.apply(item);
        return definition == null ? null
                : binding(definition.events(), materials.apply(item), event.name());
    }

    // The definition's own binding wins; the material's binding is only the fallback.
    public static ResourceLocation binding(Map<String, ResourceLocation> definition,
                                           MMDMaterial material, String event) {
        // For example, if the definition maps "x" to a and the material maps "x" to b and "y" to
        // c, then "x" gives a, "y" gives c and "z" gives null.
        var id = definition.get(event);
        return id == null && material != null ? material.events().get(event) : id;
    }
}
