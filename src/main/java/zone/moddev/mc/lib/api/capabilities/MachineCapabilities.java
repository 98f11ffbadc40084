package zone.moddev.mc.lib.api.capabilities;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/**
 * Capability registration per buffer type: {@code accessor(be)} locates the buffer (or null), and
 * {@code sides} provides the per-face IO modes.
 */
public final class MachineCapabilities {

    /**
     * Static helpers only.
     */
    private MachineCapabilities() {
    }

    /**
     * Register the item handler for a machine with per-face IO: a face-less query sees the full
     * store, a face-specific query sees the view enforcing its mode.
     */
    public static <B extends BlockEntity> void items(
            RegisterCapabilitiesEvent event,
            BlockEntityType<B> type,
            Function<B, ItemStorage> accessor,
            BiFunction<B, Direction, IoMode> sides
    ) {
        // The provider runs per query, so a block entity whose accessor returns null exposes no
        // item handler.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                type,
                (be, side) -> {
                    var buffer = accessor.apply(be);
                    if (buffer == null) {
                        return null;
                    }
                    // The face-less query gets the unrestricted view. A face query passes the mode
                    // as a function, so it is looked up through sides when the view asks, not
                    // fixed here.
                    return side == null
                            ? buffer.view(IoMode.BOTH)
                            : buffer.view(() -> sides.apply(be, side));
                }
        );
    }

    /** Register the item handler served identically from every face. */
    public static <B extends BlockEntity> void items(
            RegisterCapabilitiesEvent event,
            BlockEntityType<B> type,
            Function<B, ItemStorage> accessor
    ) {
        // Every face gets BOTH, the same as the face-less query.
        items(event, type, accessor, (be, side) -> IoMode.BOTH);
    }

    /** Register the fluid handler with per-face IO. */
    public static <B extends BlockEntity> void fluids(
            RegisterCapabilitiesEvent event,
            BlockEntityType<B> type,
            Function<B, FluidStorage> accessor,
            BiFunction<B, Direction, IoMode> sides
    ) {
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                type,
                (be, side) -> {
                    // Null means no fluid handler for this block entity.
                    var buffer = accessor.apply(be);
                    if (buffer == null) {
                        return null;
                    }
                    return side == null
                            ? buffer.view(IoMode.BOTH)
                            : buffer.view(() -> sides.apply(be, side));
                }
        );
    }

    /** Register the fluid handler served identically from every face. */
    public static <B extends BlockEntity> void fluids(
            RegisterCapabilitiesEvent event,
            BlockEntityType<B> type,
            Function<B, FluidStorage> accessor
    ) {
        fluids(event, type, accessor, (be, side) -> IoMode.BOTH);
    }

    /**
     * Register the energy storage with per-face IO. The face-less query serves both directions.
     */
    public static <B extends BlockEntity> void energy(
            RegisterCapabilitiesEvent event,
            BlockEntityType<B> type,
            Function<B, EnergyBuffer> accessor,
            BiFunction<B, Direction, IoMode> sides
    ) {
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                type,
                (be, side) -> {
                    // Null means no energy storage for this block entity.
                    var buffer = accessor.apply(be);
                    if (buffer == null) {
                        return null;
                    }
                    return side == null
                            ? buffer.view(IoMode.BOTH)
                            : buffer.view(() -> sides.apply(be, side));
                }
        );
    }

    /** Register the energy storage served identically from every face. */
    public static <B extends BlockEntity> void energy(
            RegisterCapabilitiesEvent event,
            BlockEntityType<B> type,
            Function<B, EnergyBuffer> accessor
    ) {
        energy(event, type, accessor, (be, side) -> IoMode.BOTH);
    }
}
