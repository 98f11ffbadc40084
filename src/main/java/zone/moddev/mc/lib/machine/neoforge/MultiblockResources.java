package zone.moddev.mc.lib.machine.neoforge;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/** Implemented by a formed controller to expose the storage backing multiblock ports. */
public interface MultiblockResources {
    /** Returns a live item resource or null for non-item ports. */
    default IItemHandler multiblockItems(String resource, Direction worldFace) { return null; }

    /** Returns a live fluid resource or null for non-fluid ports. */
    default IFluidHandler multiblockFluids(String resource, Direction worldFace) { return null; }

    /** Returns a live energy resource or null for non-energy ports. */
    default IEnergyStorage multiblockEnergy(String resource, Direction worldFace) { return null; }
}
