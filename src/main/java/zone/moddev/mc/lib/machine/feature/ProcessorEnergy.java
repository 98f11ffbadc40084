package zone.moddev.mc.lib.machine.feature;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

import zone.moddev.mc.lib.api.capabilities.EnergyBuffer;
import zone.moddev.mc.lib.api.capabilities.IoMode;

/** Optional processor capability contributed to the standard machine energy exposure. */
public interface ProcessorEnergy {
    /** Allocate a processor-owned energy buffer. */
    EnergyBuffer createEnergyStorage(long capacity, long maxReceive, long maxExtract);

    /** Transfer mode for the given side, which may be null. */
    default IoMode energyMode(@Nullable Direction side) {return IoMode.BOTH;}
}
