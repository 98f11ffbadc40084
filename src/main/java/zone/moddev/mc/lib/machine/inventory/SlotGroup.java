package zone.moddev.mc.lib.machine.inventory;

/**
 * A machine's homogeneous reservable pool of one resource type.
 */
public sealed interface SlotGroup permits ItemGroup, FluidGroup, EnergyGroup {
    /**
     * A mutation stamp compared by {@link MachineInventory#unchanged}; zero for groups that don't track one.
     */
    default long revision() {
        // Zero means the group never appears changed to MachineInventory#unchanged.
        return 0;
    }
}
