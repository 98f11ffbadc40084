/*
 * Adds a machine-owned EnergyBuffer, which becomes BaseMachine's powerStorage, so the base class
 * saves it, lists it in stats and registers it on the generic inventory lifecycle.
 */
package zone.moddev.mc.lib.machine.neoforge;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import zone.moddev.mc.lib.api.automation.AutomationInventory;
import zone.moddev.mc.lib.api.capabilities.EnergyBuffer;

/** Minimal packaging of the generic powered feature: bind one machine-owned buffer into {@link BaseMachine}. */
public abstract class BasePoweredMachine extends BaseMachine {
    public static final ResourceLocation SCREEN_TEMPLATE = ResourceLocation.parse("mmdlib:base_powered_machine");
    public final EnergyBuffer energy;

    /**
     * Defaults to a capacity of 100000, a max input of 1000 and a max output of 0.
     */
    protected BasePoweredMachine(BlockEntityType<?> type, BlockPos pos, BlockState state) { this(type, pos, state, 100_000L, 1_000L, 0L); }
    protected BasePoweredMachine(BlockEntityType<?> type, BlockPos pos, BlockState state,
                                 long capacity, long maxInput, long maxOutput) {
        super(type, pos, state);
        // Energy changes mark the block entity changed through the buffer's onChange callback.
        this.energy = new EnergyBuffer(capacity, maxInput, maxOutput).onChange(this::setChanged);
    }

    @Override protected EnergyBuffer powerStorage() { return energy; }

    /** Compose electrical and automation resources through the generic inventory lifecycle. */
    protected final MachineInventoryLifecycle poweredInventory(AutomationInventory automation) {
        // The buffer is already registered under "energy" because genericInventory sees
        // powerStorage return this buffer.
        return genericInventory(automation);
    }
}
