/*
 * Divides an amount by elapsed ticks, multiplies by the displayed tick count, rounds half-up and
 * prints with exactly the requested fraction digits in US number format.
 */
package zone.moddev.mc.lib.api.stats;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

/** Locale-independent rate formatting shared by statistics samplers. */
public final class StatsNumbers {
  private StatsNumbers() {}

  public static String rate(BigInteger amount, long elapsedTicks, int ticks, int maximumFractionDigits) {
    // With amount 30, elapsed 40, ticks 20 and 2 digits: 30 × 20 = 600, divided by 40 gives 15.00.
    // An elapsedTicks of zero makes BigDecimal.divide throw ArithmeticException.
    var value = new BigDecimal(amount)
        .multiply(BigDecimal.valueOf(ticks))
        .divide(BigDecimal.valueOf(elapsedTicks), maximumFractionDigits, RoundingMode.HALF_UP);
    // Locale.US fixes the separators, so 1234.5 with 2 digits prints as "1,234.50" whatever the
    // default locale is.
    var format = NumberFormat.getNumberInstance(Locale.US);
    format.setMinimumFractionDigits(maximumFractionDigits);
    format.setMaximumFractionDigits(maximumFractionDigits);
    return format.format(value);
  }
}
