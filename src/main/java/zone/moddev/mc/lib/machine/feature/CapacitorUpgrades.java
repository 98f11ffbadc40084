/*
 * Raises an energy buffer's capacity and transfer rates by one eighth of their base values for
 * each installed capacitor, so eight capacitors double them. The count is read from the supplier
 * only when refresh runs, so callers must call refresh after the installed count changes.
 */
package zone.moddev.mc.lib.machine.feature;

import java.util.Objects;
import java.util.function.IntSupplier;

import zone.moddev.mc.lib.api.capabilities.EnergyBuffer;

/**
 * Scales an energy buffer's capacity and rates by the number of installed capacitors, up to eight.
 */
public final class CapacitorUpgrades {
    private final EnergyBuffer energy;
    private final long capacity;
    private final long input;
    private final long output;
    private final IntSupplier installed;

    public CapacitorUpgrades(EnergyBuffer energy,
                             long capacity,
                             long input,
                             long output,
                             IntSupplier installed) {
        this.energy = Objects.requireNonNull(energy);
        // Negative base values are treated as zero.
        this.capacity = Math.max(0, capacity);
        this.input = Math.max(0, input);
        this.output = Math.max(0, output);
        this.installed = Objects.requireNonNull(installed);
    }

    public void refresh() {
        // Counts outside 0..8 are clamped, so eleven capacitors scale like eight.
        int count = Math.clamp(installed.getAsInt(), 0, 8);
        energy.setRates(scaled(input, count), scaled(output, count));
        energy.setCapacity(scaled(capacity, count));
    }

    private static long scaled(long base, int capacitors) {
        // Computes floor(base * capacitors / 8) without overflowing, by splitting base into
        // quotient and remainder by 8. Base 100 with 3 capacitors gives 12*3 + 4*3/8 = 36 + 1 =
        // 37.
        long bonus = base / 8L * capacitors + base % 8L * capacitors / 8L;
        // Saturates at Long.MAX_VALUE instead of wrapping when the bonus would overflow.
        return base > Long.MAX_VALUE - bonus ? Long.MAX_VALUE : base + bonus;
    }
}
