package zone.moddev.mc.lib.api.stats;

import java.util.Objects;

import net.minecraft.network.chat.Component;

/** Row settings supplied to a {@link Statistics.Sample}. */
public record StatsFormatContext(
    StatsTimescale timescale,
    Component unit,
    int decimals,
    boolean perTimescale) {
  public StatsFormatContext {
    Objects.requireNonNull(timescale);
    unit = Objects.requireNonNull(unit).copy();
    // Same 0 to 8 range as Statistics.Row.
    if (decimals < 0 || decimals > 8) {
      throw new IllegalArgumentException("Decimal precision");
    }
  }

  /**
   * Returns a copy so callers appending to it can't alter this context.
   */
  @Override
  public Component unit() { return unit.copy(); }

  /** Number of server ticks represented by the displayed value. */
  public int ticks() { return perTimescale ? timescale.ticks() : 1; }

  /** Formats a number with this context's unit and optional timescale suffix. */
  public Component number(String value) {
    var text = Component.literal(value).append(" ").append(unit());
    // The timescale suffix is added only for per-timescale rows; other rows show value and unit
    // alone.
    if (perTimescale) text.append("/").append(timescale.unit());
    return text;
  }
}
