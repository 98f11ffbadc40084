/*
 * Gives processors extra steps from the gearbox count and keeps each processor's leftover
 * fraction, keyed by processor key, as persisted feature state. tick adds the current count to the
 * stored remainder, runs one step plus one per full eight, then stores the new remainder and marks
 * the host changed only if the remainder moved. state and restore pass the map through a codec
 * that allows remainders of 0 to 7.
 */
package zone.moddev.mc.lib.machine.feature;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntSupplier;

/** Persists the per-processor sub-step remainder of gearbox-accelerated processors. */
public final class ProcessorClock implements MachineFeature<Map<String, Integer>> {
    private static final Codec<Map<String, Integer>> CODEC = Codec.unboundedMap(
            Codec.STRING,
            Codec.intRange(0, 7));

    private final IntSupplier gearboxes;
    /**
     * A missing key means a remainder of 0.
     */
    private final Map<String, Integer> fractions = new HashMap<>();

    public ProcessorClock(IntSupplier gearboxes) {this.gearboxes = Objects.requireNonNull(gearboxes);}
    @Override public String key() {return "mmdlib:processor_clock";}
    @Override public Codec<Map<String, Integer>> codec() {return CODEC;}
    @Override public Map<String, Integer> state() {return Map.copyOf(fractions);}
    @Override public void restore(Map<String, Integer> state) {
        fractions.clear();
        fractions.putAll(state);
    }

    /** Every eight accumulated gearbox counts yield one extra processor step. */
    public void tick(Processor<?> processor, FeatureHost host) {
        // Paused processors accrue nothing; otherwise the count is clamped to 0..8, so the total
        // never exceeds 15 and one tick gains at most one extra step.
        var count = processor.paused() ? 0 : Math.clamp(gearboxes.getAsInt(), 0, 8);
        var previous = fractions.getOrDefault(processor.key(), 0);
        var total = previous + count;
        // For example, a previous remainder of 5 and a count of 6 give a total of 11, so 2 steps
        // run and 3 is kept if the processor is still working.
        processor.tick(host, 1 + total / 8);
        // An idle processor resets to 0, a processing one keeps total % 8, and any other state
        // keeps the previous value, so counts are not banked while work is stalled or blocked.
        var remainder = processor.executionStatus() == Processor.ProcessState.IDLE ? 0 :
                processor.processing() ? total % 8 : previous;
        if (remainder != previous) {
            fractions.put(processor.key(), remainder);
            host.markChanged();
        }
    }
}
