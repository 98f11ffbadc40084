/*
 * Holds a part's socket, its stat modifiers in an unmodifiable copy, and an optional durability.
 */
package zone.moddev.mc.lib.machine.internals;

import java.util.List;
import java.util.OptionalInt;

import zone.moddev.mc.lib.machine.stat.StatModifier;

public record ResolvedPart(String socket, List<StatModifier> modifiers, OptionalInt durability) {
    public ResolvedPart {
        modifiers = List.copyOf(modifiers);
    }
}
