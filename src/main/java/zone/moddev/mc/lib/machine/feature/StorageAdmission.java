package zone.moddev.mc.lib.machine.feature;

import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.machine.ingredient.FluidAmount;

/** Lets a machine accept items or fluids into a storage member; rejects everything by default. */
public interface StorageAdmission {
    /**
     * Both defaults reject, so an implementation overrides only the kinds it admits.
     */
    default boolean acceptsItem(
        ProcessorMachine host,
        String member,
        ItemStack stack
    ) {
        return false;
    }

    default boolean acceptsFluid(
        ProcessorMachine host,
        String member,
        FluidAmount fluid
    ) {
        return false;
    }
}
