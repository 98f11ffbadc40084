/*
 * Registers this library's data component types; the one component here stores an integer part
 * wear value, saved with an int codec and synced to clients as a var-int.
 */
package zone.moddev.mc.lib.machine.neoforge;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MachineComponents {
    /**
     * Holds the component types under the `mmdlib` namespace.
     */
    public static final DeferredRegister.DataComponents TYPES = DeferredRegister.createDataComponents(
            Registries.DATA_COMPONENT_TYPE, "mmdlib");
    /**
     * Resolves only after `TYPES` has been registered and registration has run.
     */
    public static final Supplier<DataComponentType<Integer>> PART_WEAR =
            TYPES.registerComponentType("part_wear", builder -> builder
                    .persistent(Codec.INT)
                    .networkSynchronized(ByteBufCodecs.VAR_INT));

    private MachineComponents() {
    }
}
