/*
 * Parses $processors.<processor>.<variable> references and resolves them. read fetches the live
 * value through the screen host's feature host. defaultValue looks the value up among the declared
 * defaults of a processor map keyed by name.
 */
package zone.moddev.mc.lib.gui.model;

import java.util.Map;

import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.machine.feature.FeatureHost;
import zone.moddev.mc.lib.machine.feature.Processor;

/** Reference to a client-visible processor variable, written $processors.<processor>.<variable>. */
public record ProcessorVariable(String processor, String name) {
    public static ProcessorVariable parse(String reference) {
        // The processor part may hold letters, digits, _ : / and - but no dot, and the variable
        // must start with a letter or underscore.
        if (reference == null || !reference.matches("\\$processors\\.[a-zA-Z0-9_:/-]+\\.[a-zA-Z_][a-zA-Z0-9_]*")) {
            throw new IllegalArgumentException("Expected $processors.<processor>.<variable>");
        }
        // The variable name has no dot, so the last dot splits the two parts:
        // "$processors.mmd:furnace.heat" gives processor "mmd:furnace" and name "heat".
        int split = reference.lastIndexOf('.');
        return new ProcessorVariable(reference.substring("$processors.".length(), split), reference.substring(split + 1));
    }

    public Object read(ScreenHost host) {
        FeatureHost features = host.screenFeatures();
        // Hosts without features cannot serve processor variables, so the element fails here.
        if (features == null) throw new IllegalArgumentException("Element requires processor state");
        return features.findProcessor(processor)
                .orElseThrow(() -> new IllegalArgumentException("Unknown processor: " + processor))
                .variable(name);
    }

    /** Looks up the variable's default value; unknown processors or variables are rejected. */
    public Object defaultValue(Map<String, Processor<?>> processors) {
        Processor<?> target = processors.get(processor);
        if (target == null) throw new IllegalArgumentException("Unknown processor: " + processor);
        Object value = target.variableDefaults().get(name);
        // A missing entry and an entry stored as null are both rejected here.
        if (value == null) throw new IllegalArgumentException("Unknown client-visible variable: " + this);
        return value;
    }
}
