/*
 * Static helpers that send value snapshots, equality checks and buffer reads and writes to the
 * global value type registry, plus a delta between two index-to-value maps.
 */
package zone.moddev.mc.lib.gui.runtime;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;

import zone.moddev.mc.lib.gui.value.ValueTypeRegistry;

public final class ScreenValues {
    private ScreenValues() {
    }

    public static Object snapshot(Object value, RegistryAccess registries) {
        return ValueTypeRegistry.GLOBAL.snapshot(value, registries);
    }

    public static Object snapshot(Object value) {
        // Uses empty registry access for values that need no registry lookups.
        return snapshot(value, RegistryAccess.EMPTY);
    }

    public static boolean equal(Object a, Object b) {
        return ValueTypeRegistry.GLOBAL.equal(a, b);
    }

    /**
     * Returns current's entries that are new or unequal by registry equality, or all of them when
     * initial; keys present only in previous are not reported. With previous {1=a, 2=b} and
     * current {1=a, 3=c}, the result is {3=c}.
     */
    public static Map<Integer, Object> changed(Map<Integer, Object> previous,
                                               Map<Integer, Object> current, boolean initial) {
        HashMap<Integer, Object> delta = new HashMap<>();
        current.forEach((key, value) -> {
            if (initial || !previous.containsKey(key) || !equal(previous.get(key), value)) {
                delta.put(key, value);
            }
        });
        return delta;
    }

    public static void write(RegistryFriendlyByteBuf buf, Object value) {
        ValueTypeRegistry.GLOBAL.write(buf, value);
    }

    public static Object read(RegistryFriendlyByteBuf buf) {
        return ValueTypeRegistry.GLOBAL.read(buf);
    }
}
