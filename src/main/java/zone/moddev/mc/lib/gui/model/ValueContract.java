/*
 * Checks an element's getters: require throws IllegalArgumentException naming the caller's method
 * when the value getter is missing, or the max getter when needsMax is set. NUMBERS groups the
 * three numeric value types in an immutable set.
 */
package zone.moddev.mc.lib.gui.model;

import java.util.Set;

import zone.moddev.mc.lib.gui.value.ValueType;
import zone.moddev.mc.lib.gui.value.ValueTypes;

/** Checks that an element declares the value getters it needs. */
public final class ValueContract {
    private ValueContract() {
    }

    public static final Set<ValueType<?>> NUMBERS = Set.of(ValueTypes.WHOLE, ValueTypes.DECIMAL, ValueTypes.NUMBER);

    public static void require(Element element, String method, boolean needsMax) {
        // The value getter is checked first, so an element missing both getters reports only the
        // value one.
        if (element.common().value().isEmpty()) throw new IllegalArgumentException(method + " needs a value getter");
        if (needsMax && element.common().max().isEmpty()) throw new IllegalArgumentException(method + " needs a max getter");
    }
}
