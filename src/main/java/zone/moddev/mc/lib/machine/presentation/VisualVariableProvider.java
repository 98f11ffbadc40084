package zone.moddev.mc.lib.machine.presentation;

/** Defines visual variables on a builder. */
@FunctionalInterface
public interface VisualVariableProvider {
    /**
     * Adds this provider's variables, and the signals that refresh them, to the builder.
     */
    void defineVisualVariables(VisualVariables.Builder variables);
}
