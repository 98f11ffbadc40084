/*
 * Maps a processor's paused and processing flags, and otherwise its execution status, to one of
 * six button states. Each state carries an icon id, a label translation key and an action
 * translation key, all built in the constructor. wireValue and fromWire encode a state as a
 * BigInteger of its ordinal.
 */
package zone.moddev.mc.lib.gui.model;

import java.math.BigInteger;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.machine.feature.Processor;

/** Processor button state with its icon, label and action keys; the wire value is the ordinal. */
public enum ProcessorButtonState {
    PAUSED("pause", "screen.mmdlib.processor.paused", "unpause"),
    PROCESSING("stop", "screen.mmdlib.processor.processing", "stop"),
    IDLE("play", "screen.mmdlib.processor.idle", "pause"),
    STALLED("stop", "screen.mmdlib.machine.stalled", "stop"),
    BLOCKED("stop", "screen.mmdlib.machine.blocked", "stop"),
    HELD("stop", "screen.mmdlib.machine.held", "stop");

    private final ResourceLocation icon;
    private final String label;
    private final String action;

    ProcessorButtonState(String icon, String label, String action) {
        // The icon name becomes a path suffix, so "pause" becomes mmdlib:icon_processor_pause.
        this.icon = ResourceLocation.parse("mmdlib:icon_processor_" + icon);
        this.label = label;
        // For example "unpause" becomes screen.mmdlib.processor.action.unpause.
        this.action = "screen.mmdlib.processor.action." + action;
    }

    public ResourceLocation icon() { return icon; }
    public String label() { return label; }
    public String action() { return action; }

    /** Paused or processing flags win; otherwise the execution status decides. */
    public static ProcessorButtonState of(Processor<?> processor) {
        // When either flag is set the two-argument overload decides, and paused wins over
        // processing, so a paused processor shows PAUSED whatever its execution status.
        return processor.paused() || processor.processing()
                ? of(processor.paused(), processor.processing())
                : switch (processor.executionStatus()) {
                    case RUNNING -> PROCESSING;
                    case STALLED -> STALLED;
                    case BLOCKED -> BLOCKED;
                    case HELD -> HELD;
                    // Any status not listed above maps to IDLE.
                    default -> IDLE;
                };
    }

    public static ProcessorButtonState of(boolean paused, boolean processing) {
        return paused ? PAUSED : processing ? PROCESSING : IDLE;
    }

    /**
     * Wire values follow declaration order (PAUSED 0 through HELD 5), so reordering or inserting
     * constants changes what every encoded value means.
     */
    public BigInteger wireValue() {
        return BigInteger.valueOf(ordinal());
    }

    /** Decodes only through this canonical vocabulary, never through enum names or ordinal arithmetic. */
    public static Optional<ProcessorButtonState> fromWire(Object value) {
        // BigInteger.equals matches only another BigInteger of the same value, so an Integer or
        // Long 0, or null, yields empty.
        for (ProcessorButtonState state : values()) if (state.wireValue().equals(value)) return Optional.of(state);
        return Optional.empty();
    }
}
