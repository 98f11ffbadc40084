package zone.moddev.mc.lib.machine.feature;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;

import zone.moddev.mc.lib.machine.presentation.VisualVariableProvider;

public interface Processor<S> extends MachineFeature<S>, VisualVariableProvider {
    /** Runtime processing state reported by a processor. */
    enum ProcessState {IDLE, RUNNING, STALLED, BLOCKED, HELD, PAUSED}

    /** Whether this processor is paused. */
    boolean paused();

    /** Lets concrete placement behavior choose the block orientation. */
    default Direction placementFacing(BlockPlaceContext context, Direction suggested) {return suggested;}

    /** Called once the machine has been placed. */
    default void placed(MachinePlacement machine) {}

    /** Sets the pause state. */
    void setPaused(boolean paused);

    /** True only while actively working. */
    boolean processing();

    /** Current runtime state. */
    ProcessState executionStatus();

    /** Applies up to the given number of steps, stopping early when paused, held, stalled or blocked. */
    default void tick(FeatureHost host, int steps) {
        // Zero or negative steps run nothing. Status is checked after each step, so the step that
        // caused the stop has already run; IDLE and RUNNING keep stepping.
        for (var step = 0; step < steps; step++) {
            tick(host);
            var status = executionStatus();
            if (paused() || status == ProcessState.HELD || status == ProcessState.STALLED
                    || status == ProcessState.BLOCKED) break;
        }
    }

    default Map<String, Object> variableDefaults() {return Map.of();}

    /**
     * With no variables declared, every name is rejected.
     */
    default Object variable(String name) {throw new IllegalArgumentException("Unknown processor variable: " + name);}

    /** Looks up a portable variable by name; none by default. */
    default Optional<PortableVariable<?>> portableVariable(String name) {
        // Processors without portable variables return empty for every name.
        return Optional.empty();
    }

    /** Actions exposed by this processor, keyed by id. */
    default Map<ResourceLocation, ProcessorAction> actions() {return Map.of();}

    /** Executes an action by id; unavailable by default. */
    default ProcessorAction.Result invoke(ResourceLocation id, Player player) {return ProcessorAction.Result.unavailable();}

    /** Whether the action is available to this player. */
    default boolean actionAvailable(ResourceLocation id, Player player) {return false;}

    /** Human-facing panel name; defaults to the serialized processor key. */
    default Component displayName() {return Component.literal(key());}
}
