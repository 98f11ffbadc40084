/*
 * Maps socket roles to packed RGB integers. It holds a fixed named palette, parses either #RRGGBB
 * or a palette name, and picks default colors for item buses and fluid tanks from their direction
 * and repeat index. item and fluid build a palette key and pass it through parse, so every color
 * comes out of the same lookup and the same IllegalArgumentException.
 */
package zone.moddev.mc.lib.machine.definition;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import zone.moddev.mc.lib.api.capabilities.IoMode;

/** Fixed palettes for machine-defined socket semantics. */
public final class MachineColors {
    /**
     * The TreeMap keeps the keys sorted, so the error message in parse lists the names
     * alphabetically. The unmodifiable wrapper means callers of palette() cannot change entries.
     */
    private static final Map<String, Integer> PALETTE = Collections.unmodifiableMap(new TreeMap<>(Map.ofEntries(
            Map.entry("input.primary", 0x568BD8),
            Map.entry("input.secondary", 0xA184CE),
            Map.entry("input.tertiary", 0xCF84AA),
            Map.entry("output.primary", 0x4DC6D8),
            Map.entry("output.secondary", 0x83B967),
            Map.entry("output.tertiary", 0xD9BB62),
            Map.entry("fluid.primary", 0x508EE0),
            Map.entry("fluid.secondary", 0xEE963C),
            Map.entry("fluid.tertiary", 0x9C83CF),
            Map.entry("energy", 0xD85B5B),
            Map.entry("storage", 0x8C9EAC),
            Map.entry("manual", 0xAAA0B7))));
    /**
     * Ordinal 0 maps to primary, 1 to secondary and 2 to tertiary, after which the cycle repeats.
     */
    private static final String[] VARIANTS = {"primary", "secondary", "tertiary"};

    /**
     * Only static members, so no instances are created.
     */
    private MachineColors() {}

    /** @return the canonical immutable color palette. */
    public static Map<String, Integer> palette() {
        return PALETTE;
    }

    /** Parses {@code #RRGGBB} or one palette name. */
    public static int parse(String value) {
        // Needs a '#' followed by exactly six hex digits in either case, e.g. "#ff0000" gives
        // 0xFF0000. Three-digit or eight-digit forms fail the regex and fall through to the name
        // lookup.
        if (value != null && value.matches("#[0-9a-fA-F]{6}"))
            return Integer.parseInt(value.substring(1), 16);
        // A null value skips the map lookup, so parse(null) ends in IllegalArgumentException
        // rather than NullPointerException.
        Integer named = value == null ? null : PALETTE.get(value);
        if (named != null) return named;
        throw new IllegalArgumentException("Invalid color='" + value + "': expected #RRGGBB or a palette name: "
                + String.join(", ", PALETTE.keySet()));
    }

    /** @return the default palette entry for item bus direction and repeated index. */
    public static int item(IoMode mode, int ordinal) {
        // Only INPUT and OUTPUT use the ordinal, so a negative ordinal is rejected just for those
        // two. BOTH and DISABLED always give the storage and manual colors.
        return parse(switch (mode) {
            case INPUT -> "input." + variant(ordinal);
            case OUTPUT -> "output." + variant(ordinal);
            case BOTH -> "storage";
            case DISABLED -> "manual";
        });
    }

    /** @return the default palette entry for one fluid tank ordinal. */
    public static int fluid(int ordinal) {
        // fluid(4) resolves to "fluid.secondary", i.e. 0xEE963C.
        return parse("fluid." + variant(ordinal));
    }

    private static String variant(int ordinal) {
        if (ordinal < 0) throw new IllegalArgumentException("Negative palette ordinal");
        // The modulo wraps repeats, e.g. ordinal 4 gives 4 % 3 = 1, which is secondary.
        return VARIANTS[ordinal % VARIANTS.length];
    }
}
