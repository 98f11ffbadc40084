// Stand-in for NeoForge's net.neoforged.neoforge.fluids.capability.templates.FluidHandlerItemStack: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.fluids.capability.templates;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

/** One tank stored in a data component of a single-item stack; the component is removed when the tank empties. */
public class FluidHandlerItemStack implements IFluidHandlerItem {
    protected final Supplier<DataComponentType<SimpleFluidContent>> componentType;
    protected final ItemStack container;
    protected final int capacity;

    public FluidHandlerItemStack(Supplier<DataComponentType<SimpleFluidContent>> componentType, ItemStack container, int capacity) {
        this.componentType = componentType;
        this.container = container;
        this.capacity = capacity;
    }

    @Override
    public ItemStack getContainer() {
        return container;
    }

    public FluidStack getFluid() {
        return container.getOrDefault(componentType.get(), SimpleFluidContent.EMPTY).copy();
    }

    protected void setFluid(FluidStack fluid) {
        if (fluid.isEmpty()) container.remove(componentType.get());
        else container.set(componentType.get(), SimpleFluidContent.copyOf(fluid));
    }

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        return getFluid();
    }

    @Override
    public int getTankCapacity(int tank) {
        return capacity;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return true;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        // This stub has no canFillFluidType hook, unlike NeoForge, whose fill also asks that
        // overridable check; the hook accepts every fluid by default, so results differ only for
        // subclasses that override it.
        if (container.getCount() != 1 || resource.isEmpty()) return 0;
        FluidStack contained = getFluid();
        if (!contained.isEmpty() && !FluidStack.isSameFluidSameComponents(contained, resource)) return 0;
        int amount = Math.max(0, Math.min(capacity - contained.getAmount(), resource.getAmount()));
        if (action.execute() && amount > 0) setFluid(resource.copyWithAmount(contained.getAmount() + amount));
        return amount;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !FluidStack.isSameFluidSameComponents(resource, getFluid())) return FluidStack.EMPTY;
        return drain(resource.getAmount(), action);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        if (container.getCount() != 1 || maxDrain <= 0) return FluidStack.EMPTY;
        FluidStack contained = getFluid();
        // Likewise there is no canDrainFluidType check here, unlike NeoForge, which refuses to
        // drain when that hook rejects the contained fluid.
        if (contained.isEmpty()) return FluidStack.EMPTY;
        int amount = Math.min(contained.getAmount(), maxDrain);
        if (action.execute()) setFluid(contained.copyWithAmount(contained.getAmount() - amount));
        return contained.copyWithAmount(amount);
    }
}
