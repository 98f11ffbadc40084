/*
 * Exposes item, fluid and energy capabilities on multiblock member block entities by forwarding
 * each call to storage held by the formed structure's owner. A lookup finds the formed instance
 * for the member's position and picks the first port of the requested kind that is declared for
 * that member and exposes the queried side. The side is first converted into structure-local terms
 * through the instance's transform. The returned wrapper keeps a binding that fetches the owner's
 * storage again on every call, and that fetch yields null once the owner, formation, revision,
 * ownership or readiness no longer match the lookup. Each port's input and output flags decide
 * which operations are passed through.
 */
package zone.moddev.mc.lib.machine.neoforge;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import zone.moddev.mc.lib.machine.multiblock.MemberLink;
import zone.moddev.mc.lib.machine.multiblock.MultiblockInstance;
import zone.moddev.mc.lib.machine.multiblock.StructurePort;

/** Locates the formed port bound to one rotated member face and delegates to the owner's storage. */
public final class MultiblockPorts {

    private MultiblockPorts() {}

    /** Registers item, fluid and energy capability providers for every given type. */
    public static void register(
            RegisterCapabilitiesEvent event,
            BlockEntityType<?>... types) {
        for (BlockEntityType<?> type : types) {
            // Each type gets all three providers, and any query for which no matching port exists
            // returns null.
            event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, type, MultiblockPorts::items);
            event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, type, MultiblockPorts::fluids);
            event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, type, MultiblockPorts::energy);
        }
    }

    /**
     * Stores the formation id and revision seen at lookup, so a wrapper held across a re-formation
     * stops forwarding calls.
     */
    private record Binding(
            MultiblockInstance instance,
            MemberLink link,
            BlockPos position,
            Direction side,
            StructurePort port,
            UUID formation,
            long revision) {
        MultiblockResources resources() {
            Level level = instance.owner().getLevel();
            // The owner must still be the block entity at its own position in a loaded server-side
            // chunk. The instance must be unchanged since the lookup, still own this position and
            // link, and be ready.
            if (level == null || level.isClientSide || !level.hasChunkAt(instance.owner().getBlockPos())
                    || level.getBlockEntity(instance.owner().getBlockPos()) != instance.owner()
                    || !formation.equals(instance.formation()) || revision != instance.revision()
                    || !instance.owns(position, link)
                    || !instance.ready())
                return null;
            // An owner that does not implement `MultiblockResources` makes every port empty.
            return instance.owner() instanceof MultiblockResources resources ? resources : null;
        }

        IItemHandler items() {
            MultiblockResources r = resources();
            // The owner receives the port's resource name and the world-space side, not the local
            // one.
            return r == null ? null : r.multiblockItems(port.resource(), side);
        }

        IFluidHandler fluids() {
            MultiblockResources r = resources();
            return r == null ? null : r.multiblockFluids(port.resource(), side);
        }

        IEnergyStorage energy() {
            MultiblockResources r = resources();
            return r == null ? null : r.multiblockEnergy(port.resource(), side);
        }
    }

    private static Binding binding(BlockEntity entity, Direction side, StructurePort.Kind kind) {
        Level level = entity.getLevel();
        if (level == null || level.isClientSide) return null;
        // Lookups on the client, or for positions without a ready formed instance, yield no
        // capability.
        MultiblockInstance instance = MultiblockMembers.resolve(level, entity.getBlockPos());
        if (instance == null || !instance.ready()) return null;
        MemberLink link = MultiblockMembers.INSTANCE.link(level, entity.getBlockPos());
        for (StructurePort port : instance.definition().ports()) {
            if (port.kind() != kind || !port.member().equals(link.member())) continue;
            // A null side stays null, and `port.exposes` decides whether such unsided queries are
            // served. Converting the side to local terms keeps port declarations valid whichever
            // way the structure faces.
            Direction expected = side == null ? null : instance.transform().local(side);
            if (!port.exposes(expected)) continue;
            // The first declared port that matches wins, so overlapping declarations are resolved
            // by their order.
            return new Binding(instance, link, entity.getBlockPos(), side, port, instance.formation(), instance.revision());
        }
        return null;
    }

    /** Enforces declared item directions and validates owner slots on every operation. */
    public static IItemHandler items(BlockEntity entity, Direction side) {
        Binding binding = binding(entity, side, StructurePort.Kind.ITEMS);
        // Also returns null when the owner currently supplies no item storage for this port.
        if (binding == null || binding.items() == null) return null;
        return new IItemHandler() {
            // Bounds are checked against the live handler on each call, because its slot count may
            // differ from the one seen when the wrapper was built.
            private boolean slot(IItemHandler handler, int slot) {
                return handler != null && slot >= 0 && slot < handler.getSlots();
            }
            @Override public int getSlots() { IItemHandler h = binding.items(); return h == null ? 0 : h.getSlots(); }
            // Callers receive a copy, so changing the returned stack does not touch the owner's
            // inventory.
            @Override public ItemStack getStackInSlot(int slot) { IItemHandler h = binding.items(); return slot(h, slot) ? h.getStackInSlot(slot).copy() : ItemStack.EMPTY; }
            // Non-input ports and invalid slots hand the whole stack back, which reports that
            // nothing was inserted.
            @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { IItemHandler h = binding.items(); return binding.port.input() && slot(h, slot) ? h.insertItem(slot, stack, simulate) : stack; }
            // Extraction needs an output port, a valid slot and a positive amount; any other case
            // returns an empty stack.
            @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { IItemHandler h = binding.items(); return binding.port.output() && slot(h, slot) && amount > 0 ? h.extractItem(slot, amount, simulate) : ItemStack.EMPTY; }
            @Override public int getSlotLimit(int slot) { IItemHandler h = binding.items(); return slot(h, slot) ? h.getSlotLimit(slot) : 0; }
            // Items are reported valid only for input ports, so output-only ports reject every
            // item.
            @Override public boolean isItemValid(int slot, ItemStack stack) { IItemHandler h = binding.items(); return binding.port.input() && slot(h, slot) && h.isItemValid(slot, stack); }
        };
    }

    /** Enforces declared fluid directions and validates owner tanks on every operation. */
    public static IFluidHandler fluids(BlockEntity entity, Direction side) {
        Binding binding = binding(entity, side, StructurePort.Kind.FLUIDS);
        if (binding == null || binding.fluids() == null) return null;
        return new IFluidHandler() {
            // Tank indices are checked against the live handler in the same way item slots are.
            private boolean tank(IFluidHandler h, int tank) { return h != null && tank >= 0 && tank < h.getTanks(); }
            @Override public int getTanks() { IFluidHandler h = binding.fluids(); return h == null ? 0 : h.getTanks(); }
            @Override public FluidStack getFluidInTank(int tank) { IFluidHandler h = binding.fluids(); return tank(h, tank) ? h.getFluidInTank(tank).copy() : FluidStack.EMPTY; }
            @Override public int getTankCapacity(int tank) { IFluidHandler h = binding.fluids(); return tank(h, tank) ? h.getTankCapacity(tank) : 0; }
            @Override public boolean isFluidValid(int tank, FluidStack stack) { IFluidHandler h = binding.fluids(); return binding.port.input() && tank(h, tank) && h.isFluidValid(tank, stack); }
            // `fill` and `drain` take no tank index, so they check only that storage is present
            // and the port's direction.
            @Override public int fill(FluidStack stack, FluidAction action) { IFluidHandler h = binding.fluids(); return h != null && binding.port.input() ? h.fill(stack, action) : 0; }
            @Override public FluidStack drain(FluidStack stack, FluidAction action) { IFluidHandler h = binding.fluids(); return h != null && binding.port.output() ? h.drain(stack, action) : FluidStack.EMPTY; }
            // Draining by amount also requires a positive amount.
            @Override public FluidStack drain(int amount, FluidAction action) { IFluidHandler h = binding.fluids(); return h != null && binding.port.output() && amount > 0 ? h.drain(amount, action) : FluidStack.EMPTY; }
        };
    }

    /** Exposes only the declared energy direction and delegates capacity to owner-managed storage. */
    public static IEnergyStorage energy(BlockEntity entity, Direction side) {
        Binding binding = binding(entity, side, StructurePort.Kind.ENERGY);
        if (binding == null || binding.energy() == null) return null;
        return new IEnergyStorage() {
            // Zero or negative amounts return 0 without reaching the owner's storage.
            @Override public int receiveEnergy(int amount, boolean simulate) { IEnergyStorage h = binding.energy(); return h != null && binding.port.input() && amount > 0 ? h.receiveEnergy(amount, simulate) : 0; }
            @Override public int extractEnergy(int amount, boolean simulate) { IEnergyStorage h = binding.energy(); return h != null && binding.port.output() && amount > 0 ? h.extractEnergy(amount, simulate) : 0; }
            @Override public int getEnergyStored() { IEnergyStorage h = binding.energy(); return h == null ? 0 : h.getEnergyStored(); }
            @Override public int getMaxEnergyStored() { IEnergyStorage h = binding.energy(); return h == null ? 0 : h.getMaxEnergyStored(); }
            // The flags combine the port's declared direction with what the owner's storage itself
            // reports.
            @Override public boolean canExtract() { IEnergyStorage h = binding.energy(); return h != null && binding.port.output() && h.canExtract(); }
            @Override public boolean canReceive() { IEnergyStorage h = binding.energy(); return h != null && binding.port.input() && h.canReceive(); }
        };
    }
}
