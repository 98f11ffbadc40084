package zone.moddev.mc.lib.machine.feature;

import java.util.Optional;
import java.util.function.BiPredicate;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** An action a processor exposes to players. */
public record ProcessorAction(
        BiPredicate<ProcessorState, Context> available,
        Handler handler) {
    /**
     * Bundles the host machine and the acting player passed to availability checks and handlers.
     */
    public record Context(ProcessorMachine machine, Player player) {}

    @FunctionalInterface
    public interface Handler {
        /**
         * The state argument is the processor's state when the action runs.
         */
        Result execute(ProcessorState state, Context context);
    }

    /** A uniform dispatch result; callers decide how failures should reach the player. */
    public record Result(boolean accepted, Optional<Component> message) {
        /**
         * Unavailable and failure are both not accepted; only failure carries a message for the
         * player.
         */
        public static Result success() {return new Result(true, Optional.empty());}
        public static Result unavailable() {return new Result(false, Optional.empty());}
        public static Result failure(Component message) {return new Result(false, Optional.of(message));}
    }
}
