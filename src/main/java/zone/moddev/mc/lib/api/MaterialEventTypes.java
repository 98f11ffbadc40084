/*
 * Declares the built-in material event keys, each a name paired with a context class, and
 * registers all of them with a MaterialEvents registry through install, which the registry's
 * constructor calls. Twelve keys in SINGLE_CONTEXT, plus the two GUI keys, get the default
 * contract: a handler takes the whole context object as its one parameter. The remaining seven
 * register an explicit MethodType and an invoker that unpacks the context into separate handler
 * arguments. The constants here are not the instances the registry stores: registerEvent builds
 * its own key from the same name and class, and the registry compares keys with equals.
 */
package zone.moddev.mc.lib.api;

import java.lang.invoke.MethodType;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

import zone.moddev.mc.lib.gui.runtime.ScreenClick;
import zone.moddev.mc.lib.gui.runtime.ScreenHover;

/**
 * Built-in material event definitions.
 */
public final class MaterialEventTypes {
    /**
     * Holds only constants and install, so it is never instantiated.
     */
    private MaterialEventTypes() {
    }

    /**
     * The context of a player tick is the Player itself, and its handler contract takes exactly
     * one Player.
     */
    public static final MaterialEvent<Player> PLAYER_TICK = new MaterialEvent<>("player-tick", Player.class);
    /**
     * A weapon-hit handler receives the context split into the attacking Player and the
     * LivingEntity target (see install).
     */
    public static final MaterialEvent<MaterialEventContexts.WeaponUse> WEAPON_HIT = new MaterialEvent<>("weapon-hit", MaterialEventContexts.WeaponUse.class);
    public static final MaterialEvent<MaterialEventContexts.ToolUse> TOOL_LEFT_CLICK = new MaterialEvent<>("tool-left-click", MaterialEventContexts.ToolUse.class);
    public static final MaterialEvent<MaterialEventContexts.ToolUse> TOOL_RIGHT_CLICK = new MaterialEvent<>("tool-right-click", MaterialEventContexts.ToolUse.class);
    public static final MaterialEvent<MaterialEventContexts.ToolHarvest> TOOL_HARVEST = new MaterialEvent<>("tool-harvest", MaterialEventContexts.ToolHarvest.class);
    public static final MaterialEvent<MaterialEventContexts.ProjectileDamage> PROJECTILE_DAMAGE = new MaterialEvent<>("projectile-damage", MaterialEventContexts.ProjectileDamage.class);
    public static final MaterialEvent<MaterialEventContexts.BlockClick> BLOCK_RIGHT_CLICK = new MaterialEvent<>("block-right-click", MaterialEventContexts.BlockClick.class);
    public static final MaterialEvent<MaterialEventContexts.ProjectileHit> PROJECTILE_HIT = new MaterialEvent<>("projectile-hit", MaterialEventContexts.ProjectileHit.class);
    public static final MaterialEvent<MaterialEventContexts.RedstoneChange> REDSTONE_CHANGED = new MaterialEvent<>("redstone-changed", MaterialEventContexts.RedstoneChange.class);
    public static final MaterialEvent<MaterialEventContexts.ItemUse> ITEM_USE_START = new MaterialEvent<>("item-use-start", MaterialEventContexts.ItemUse.class);
    public static final MaterialEvent<MaterialEventContexts.ItemUse> ITEM_USE_TICK = new MaterialEvent<>("item-use-tick", MaterialEventContexts.ItemUse.class);
    public static final MaterialEvent<MaterialEventContexts.ItemUse> ITEM_USE_STOP = new MaterialEvent<>("item-use-stop", MaterialEventContexts.ItemUse.class);
    public static final MaterialEvent<MaterialEventContexts.ItemUse> ITEM_USE_FINISH = new MaterialEvent<>("item-use-finish", MaterialEventContexts.ItemUse.class);
    public static final MaterialEvent<MaterialEventContexts.ItemHit> ITEM_HIT = new MaterialEvent<>("item-hit", MaterialEventContexts.ItemHit.class);
    public static final MaterialEvent<MaterialEventContexts.BlockBreak> ITEM_BREAK_BLOCK = new MaterialEvent<>("item-break-block", MaterialEventContexts.BlockBreak.class);
    public static final MaterialEvent<MaterialEventContexts.BlockBreak> BLOCK_BROKEN = new MaterialEvent<>("block-broken", MaterialEventContexts.BlockBreak.class);
    public static final MaterialEvent<MaterialEventContexts.BlockAction> BLOCK_PLACED = new MaterialEvent<>("block-placed", MaterialEventContexts.BlockAction.class);
    public static final MaterialEvent<MaterialEventContexts.BlockAction> BLOCK_STEPPED_ON = new MaterialEvent<>("block-stepped-on", MaterialEventContexts.BlockAction.class);
    public static final MaterialEvent<MaterialEventContexts.BlockAction> BLOCK_RANDOM_TICK = new MaterialEvent<>("block-random-tick", MaterialEventContexts.BlockAction.class);
    public static final MaterialEvent<MaterialEventContexts.MachineCycle> MACHINE_CYCLE_START = new MaterialEvent<>("machine-cycle-start", MaterialEventContexts.MachineCycle.class);
    public static final MaterialEvent<MaterialEventContexts.MachineCycle> MACHINE_CYCLE_FINISH = new MaterialEvent<>("machine-cycle-finish", MaterialEventContexts.MachineCycle.class);

    /**
     * List.of rejects null elements, so this list must stay below the constants it names; declared
     * above them, it would read null fields during static initialization and throw.
     */
    private static final List<MaterialEvent<?>> SINGLE_CONTEXT = List.of(
            ITEM_USE_START, ITEM_USE_TICK, ITEM_USE_STOP, ITEM_USE_FINISH,
            ITEM_HIT, ITEM_BREAK_BLOCK, BLOCK_BROKEN, BLOCK_PLACED,
            BLOCK_STEPPED_ON, BLOCK_RANDOM_TICK, MACHINE_CYCLE_START, MACHINE_CYCLE_FINISH
    );

    /**
     * The GUI keys use the default single-context contract too, but they are not in SINGLE_CONTEXT
     * and get their own registerEvent calls in install.
     */
    public static final MaterialEvent<ScreenHover> GUI_HOVER = new MaterialEvent<>("gui-hover", ScreenHover.class);
    public static final MaterialEvent<ScreenClick> GUI_CLICK = new MaterialEvent<>("gui-click", ScreenClick.class);

    /**
     * Runs once for each MaterialEvents instance, from its constructor; registering a name twice
     * throws IllegalArgumentException, so each built-in name must appear here only once.
     */
    static void install(MaterialEvents events) {
        SINGLE_CONTEXT.forEach(event -> events.registerEvent(event.name(), event.contextType()));
        events.registerEvent(GUI_CLICK.name(), GUI_CLICK.contextType());
        events.registerEvent(GUI_HOVER.name(), GUI_HOVER.contextType());
        // invokeExact needs the call-site types to match the handle's type exactly, so each
        // argument is cast to the declared parameter type and the void result is discarded; any
        // mismatch would throw WrongMethodTypeException on dispatch.
        events.registerEvent(PLAYER_TICK.name(), Player.class, MethodType.methodType(void.class, Player.class),
                (method, player) -> {
                    method.invokeExact((Player) player);
                });
        // Handlers take (Player, LivingEntity), taken from context.player() and context.target().
        events.registerEvent(WEAPON_HIT.name(), MaterialEventContexts.WeaponUse.class,
                MethodType.methodType(void.class, Player.class, LivingEntity.class),
                (method, context) -> {
                    method.invokeExact((Player) context.player(), (LivingEntity) context.target());
                });
        // Left-click and right-click share this (Player, ToolTarget) signature, so one handler
        // method can be bound to either event.
        events.registerEvent(TOOL_LEFT_CLICK.name(), MaterialEventContexts.ToolUse.class,
                MethodType.methodType(void.class, Player.class, MaterialEventContexts.ToolTarget.class),
                (method, context) -> {
                    method.invokeExact((Player) context.player(), (MaterialEventContexts.ToolTarget) context.target());
                });
        events.registerEvent(TOOL_RIGHT_CLICK.name(), MaterialEventContexts.ToolUse.class,
                MethodType.methodType(void.class, Player.class, MaterialEventContexts.ToolTarget.class),
                (method, context) -> {
                    method.invokeExact((Player) context.player(), (MaterialEventContexts.ToolTarget) context.target());
                });
        // Harvest handlers get the Player and the Harvest value from context.harvest(), not the
        // whole ToolHarvest context.
        events.registerEvent(TOOL_HARVEST.name(), MaterialEventContexts.ToolHarvest.class,
                MethodType.methodType(void.class, Player.class, MaterialEventContexts.Harvest.class),
                (method, context) -> {
                    method.invokeExact((Player) context.player(), (MaterialEventContexts.Harvest) context.harvest());
                });
        events.registerEvent(BLOCK_RIGHT_CLICK.name(), MaterialEventContexts.BlockClick.class,
                MethodType.methodType(void.class, Player.class, MaterialEventContexts.BlockUse.class),
                (method, context) -> {
                    method.invokeExact((Player) context.player(), (MaterialEventContexts.BlockUse) context.use());
                });
        // The projectile-damage handler takes four arguments in this order: the projectile, the
        // target, the ammo stack and the DamageContainer.
        events.registerEvent(PROJECTILE_DAMAGE.name(), MaterialEventContexts.ProjectileDamage.class,
                MethodType.methodType(void.class, Projectile.class, LivingEntity.class, ItemStack.class, DamageContainer.class),
                (method, context) -> {
                    method.invokeExact((Projectile) context.projectile(),
                            (LivingEntity) context.target(), (ItemStack) context.ammo(), (DamageContainer) context.damage());
                });
        // Same as projectile damage, minus the DamageContainer argument.
        events.registerEvent(PROJECTILE_HIT.name(), MaterialEventContexts.ProjectileHit.class,
                MethodType.methodType(void.class, Projectile.class, LivingEntity.class, ItemStack.class),
                (method, context) -> {
                    method.invokeExact((Projectile) context.projectile(),
                            (LivingEntity) context.target(), (ItemStack) context.ammo());
                });
        // Same one-parameter shape as the default contract, but it calls through invokeExact
        // rather than invoke, so the context is passed with no adaptation.
        events.registerEvent(REDSTONE_CHANGED.name(), MaterialEventContexts.RedstoneChange.class,
                MethodType.methodType(void.class, MaterialEventContexts.RedstoneChange.class),
                (method, context) -> {
                    method.invokeExact((MaterialEventContexts.RedstoneChange) context);
                });
    }
}
