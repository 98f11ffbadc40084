package zone.moddev.mc.lib.machine.feature;

import java.util.Objects;

/** A bounded tick countdown stored in a named processor-state value. */
public final class ProcessorTimer {
    /** Lifecycle phases during which a timer may advance. */
    public enum Policy {
        IDLE, ACTIVE, UNPAUSED, ALWAYS;

        /**
         * ACTIVE excludes IDLE, PAUSED and HELD; UNPAUSED excludes only PAUSED and HELD, so it
         * also runs while IDLE.
         */
        boolean advances(Processor.ProcessState state) {
            return switch (this) {
                case IDLE -> state == Processor.ProcessState.IDLE;
                case ACTIVE -> state != Processor.ProcessState.IDLE
                        && state != Processor.ProcessState.PAUSED
                        && state != Processor.ProcessState.HELD;
                case UNPAUSED -> state != Processor.ProcessState.PAUSED
                        && state != Processor.ProcessState.HELD;
                case ALWAYS -> true;
            };
        }
    }

    private final ProcessorState state;
    private final ProcessorState.Key<Integer> key;
    private final Policy policy;
    private final int maximum;

    ProcessorTimer(
            ProcessorState state, String name, int maximum, Policy policy
    ) {
        if (maximum < 1) {
            throw new IllegalArgumentException(
                    "Timer maximum must be positive"
            );
        }
        this.state = state;
        this.maximum = maximum;
        this.policy = Objects.requireNonNull(policy);
        // The state's integer codec bounds the value to 0..maximum; a new timer starts at zero,
        // already ready.
        key = state.integer(name, 0, maximum, 0).define();
    }

    /** The state key holding the remaining ticks. */
    public ProcessorState.Key<Integer> key() {
        return key;
    }

    /** Remaining ticks, already capped by the implementation-declared maximum. */
    public int remaining() {
        return state.get(key);
    }

    public boolean ready() {
        return remaining() == 0;
    }

    /** Sets the remaining ticks, which must lie between zero and the maximum. */
    public void start(int ticks) {
        if (ticks < 0 || ticks > maximum) {
            throw new IllegalArgumentException(
                    "Timer " + key.name() + " must start within 0.." + maximum
                            + " ticks, got " + ticks
            );
        }
        // Wrapped in its own update(), so it can be called outside a host operation.
        state.update(() -> state.set(key, ticks));
    }

    /** Resets the timer to zero. */
    public void clear() {
        start(0);
    }

    void advance(int deltaTicks, Processor.ProcessState phase) {
        if (deltaTicks < 0) {
            throw new IllegalArgumentException("Timer delta cannot be negative");
        }
        // A timer at zero does not advance, so it records no change.
        if (policy.advances(phase) && !ready()) {
            // Clamped at zero: 3 remaining with a delta of 5 leaves 0. Calls set() directly, so
            // the caller must already be inside update().
            state.set(key, Math.max(0, remaining() - deltaTicks));
        }
    }
}
