/*
 * Lets a stored processor carry its portable variables out on the machine's item and load them
 * back, and adds a built-in pickup action that does this when a player picks the machine up. take
 * writes the portable variables onto the item, clears them here and sets the taken flag; placed
 * reloads them from an item and clears the flag. hasContent compares an item's carried data with
 * the declared defaults. The action map is built lazily on the first actions() call by merging
 * customActions with the pickup entry, and the immutable result is cached.
 */
package zone.moddev.mc.lib.machine.feature;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public abstract class PortableStoredProcessor extends StoredProcessor implements PortableProcessor {
    /** Reserved built-in action id for returning the carrier item to the inventory. */
    public static final ResourceLocation PICKUP = ResourceLocation.parse("mmdlib:pickup");

    /**
     * The taken flag is a declared variable, so it is saved with the rest of the state; it starts
     * false, take sets it and placed clears it.
     */
    private final ProcessorState.Key<Boolean> taken = variables.define("taken", Codec.BOOL, false);
    /**
     * Stays null until the first actions() call, so customActions is consulted only once.
     */
    private Map<ResourceLocation, ProcessorAction> declaredActions;

    public final boolean taken() {return variables.get(taken);}

    protected Map<ResourceLocation, ProcessorAction> customActions() {return Map.of();}

    @Override
    public final Map<ResourceLocation, ProcessorAction> actions() {
        if (declaredActions != null)
            return declaredActions;
        var actions = new LinkedHashMap<>(customActions());
        // putIfAbsent returns non-null only when customActions already used the pickup id, which
        // is rejected. The action is offered only while not taken. Its handler checks
        // authorization, takes the data and removes the machine.
        if (actions.putIfAbsent(PICKUP, new ProcessorAction((state, context) -> !taken(), (state, context) -> {
            if (!context.machine().authorizePickup(context.player())) return ProcessorAction.Result.unavailable();
            var stack = take();
            if (stack.isEmpty()) return ProcessorAction.Result.unavailable();
            context.machine().remove();
            // If removal did not happen, the taken data is loaded back through placed, so the
            // variables are not lost and the processor is not left marked taken.
            if (!context.machine().removed()) {
                placed(stack);
                return ProcessorAction.Result.unavailable();
            }
            context.player().getInventory().placeItemBackInInventory(stack);
            context.player().closeContainer();
            return ProcessorAction.Result.success();
        })) != null)
            throw new IllegalArgumentException("The mmdlib:pickup action is reserved");
        declaredActions = Map.copyOf(actions);
        return declaredActions;
    }

    /** Writes the portable variables onto the machine item and clears them here; server side only. */
    @Override
    public final ItemStack take() {
        // Returns empty with no side effects on a client, when no machine or level is attached, or
        // when already taken, so a second call cannot write the data twice.
        if (taken() || machine == null || machine.level() == null || machine.level().isClientSide())
            return ItemStack.EMPTY;
        var stack = machine.item();
        if (stack.isEmpty()) return ItemStack.EMPTY;
        // The item snapshot is written before the variables are cleared, so it holds the current
        // values.
        PortableData.write(stack, key(), variables.savePortable());
        variables.update(() -> {
            variables.set(taken, true);
            variables.clearPortable();
        });
        return stack;
    }

    @Override
    public final void placed(ItemStack stack) {
        variables.update(() -> {
            variables.loadPortable(PortableData.read(stack, key()));
            variables.set(taken, false);
        });
    }

    @Override
    public final boolean hasContent(ItemStack stack) {
        // Only keys present on the item are checked, so an item with no carried data returns
        // false, and a carried value equal to its default does not count.
        var initial = variables.portableDefaults();
        var carried = PortableData.read(stack, key());
        for (var name : carried.getAllKeys())
            if (!Objects.equals(carried.get(name), initial.get(name)))
                return true;
        return false;
    }
}
