/*
 * Static helpers that turn element values into display text and into 0..1 fill ratios. number
 * shortens large BigInteger values with unit suffixes and leaves other values as their toString.
 * ratio converts both Number arguments to BigDecimal through decimal before dividing, and it
 * yields 0 whenever the inputs cannot give a ratio.
 */
package zone.moddev.mc.lib.gui.model;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/** Value display formatting shared by elements and renderers. */
public final class DisplayValues {
    private DisplayValues() {
    }

    /** Formats a value, abbreviating large integers unless all digits are wanted. */
    public static String number(Object value, boolean full) {
        if (value == null) return "?";
        if (value instanceof BigInteger exact && !full) {
            String[] units = {"", " k", " M", " G", " T", " P", " E", " Z", " Y"};
            // Groups digits in threes, ignoring sign: 1234 has four digits, giving exponent 1 and
            // " k"; 999 gives 0 and stays plain.
            int exponent = Math.max(0, (exact.abs().toString().length() - 1) / 3);
            // From 28 digits upward there is no suffix, so the value is rounded to three
            // significant digits in engineering form, e.g. "1.23E+27".
            if (exponent >= units.length) {
                return new BigDecimal(exact).round(new MathContext(3))
                        .stripTrailingZeros().toEngineeringString();
            }
            if (exponent > 0) {
                // Divides by 1000 per step to one decimal, rounding half up: 1250 gives "1.3 k",
                // and 2000 gives "2 k" once trailing zeros are stripped.
                return new BigDecimal(exact).divide(
                                BigDecimal.TEN.pow(exponent * 3), 1, RoundingMode.HALF_UP)
                        .stripTrailingZeros().toPlainString() + units[exponent];
            }
        }
        // Reached for non-BigInteger values, when full digits are wanted, and for magnitudes under
        // 1000.
        return value.toString();
    }

    /** Calculates a ratio clamped to 0..1, or 0 for non-numeric or non-positive maximums. */
    public static double ratio(Object value, Object maximum) {
        if (value instanceof Number numerator && maximum instanceof Number denominator) {
            try {
                BigDecimal bottom = decimal(denominator);
                // Divides to eight decimal places, then clamps: 3 over 4 gives 0.75, 5 over 4
                // gives 1, and -1 over 4 gives 0.
                return bottom.signum() <= 0 ? 0D
                        : Math.clamp(decimal(numerator).divide(bottom, 8,
                                RoundingMode.HALF_UP).doubleValue(), 0D, 1D);
            } catch (ArithmeticException | NumberFormatException invalid) {
                return 0D;
            }
        }
        return 0D;
    }

    private static BigDecimal decimal(Number value) {
        if (value instanceof BigDecimal exact) return exact;
        if (value instanceof BigInteger exact) return new BigDecimal(exact);
        if (value instanceof Byte || value instanceof Short
                || value instanceof Integer || value instanceof Long) {
            // Integral boxes go through long exactly; any other Number, such as Float, goes
            // through its double value.
            return BigDecimal.valueOf(value.longValue());
        }
        return BigDecimal.valueOf(value.doubleValue());
    }
}
