/*
 * Defines an immutable statistics snapshot: a title, up to 64 uniquely identified rows and a list
 * of energy uses. Each row holds a Value that, when sampled with a StatsSamplingContext, yields a
 * Sample; the Sample later renders a Component through a StatsFormatContext. Sampling passes the
 * row's previous Sample back in, so Counter keeps its CounterRate history across samplings, while
 * the other values build a fresh Sample each time. Static helpers build rows with translated
 * labels under the screen.mmdlib.stats key prefix.
 */
package zone.moddev.mc.lib.api.stats;

import java.math.BigInteger;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;

/**
 * Immutable developer-facing statistics produced by {@link StatsProvider} implementations.
 *
 * @param rows at most 64 rows with unique IDs
 */
public record Statistics(Component title, List<Row> rows, List<EnergyUse> maximumUses) {
  public static final Statistics EMPTY =
      new Statistics(Component.empty(), List.of(), List.of());

  public Statistics {
    // The title and each row's label and unit are copied when stored, so later changes to the
    // caller's Component do not alter the snapshot.
    title = Objects.requireNonNull(title).copy();
    rows = List.copyOf(rows);
    maximumUses = List.copyOf(maximumUses);

    // Rows are counted after List.copyOf, so a null row or list fails before this check; two rows
    // with equal id strings fail here even if the rest of each row differs.
    if (rows.size() > 64 || rows.stream().map(Row::id).distinct().count() != rows.size()) {
      throw new IllegalArgumentException("Statistics need at most 64 rows with unique IDs");
    }
  }

  public Statistics(Component title, List<Row> rows) {
    this(title, rows, List.of());
  }

  public record Row(
      String id,
      Component label,
      Value value,
      Component unit,
      int decimals,
      boolean perTimescale,
      Object demandResource) {
    /**
     * The shorter constructor leaves demandResource null; only whenUsed sets it, and whenUsed
     * rejects null.
     */
    public Row(String id, Component label, Value value, Component unit,
        int digits, boolean scales) {
      this(id, label, value, unit, digits, scales, null);
    }

    public Row {
      Objects.requireNonNull(id);
      label = Objects.requireNonNull(label).copy();
      Objects.requireNonNull(value);
      unit = Objects.requireNonNull(unit).copy();
      if (decimals < 0 || decimals > 8) {
        throw new IllegalArgumentException("Decimal precision");
      }
    }

    /** Returns a copy of this row tied to the given demand resource. */
    public Row whenUsed(Object resource) {
      return new Row(
          id,
          label,
          value,
          unit,
          decimals,
          perTimescale,
          Objects.requireNonNull(resource));
    }
  }

  /** Samples a row's value. */
  public interface Value {
    /**
     * By default, values of the same class share a sampling key; Counter overrides this with its
     * window length.
     */
    default Object samplingKey() { return getClass(); }
    Sample sample(StatsSamplingContext context, Sample previous);
  }

  @FunctionalInterface
  public interface Sample {
    Component format(StatsFormatContext format);
  }

  /**
   * Holds the mutable CounterRate, so returning this same object as the next previous sample
   * carries the window history forward.
   */
  private record CounterSample(CounterRate rate) implements Sample {
    @Override
    public Component format(StatsFormatContext format) {
      return format.number(rate.format(format.ticks(), format.decimals()));
    }
  }

  /** Monotonic counter averaged over a window of ticks. */
  public record Counter(BigInteger total, int windowTicks) implements Value {
    public Counter {
      // The window runs from 20 to 1200 ticks, the same tick counts as SECOND and MINUTE in
      // StatsTimescale.
      if (total.signum() < 0 || windowTicks < 20 || windowTicks > 1_200) {
        throw new IllegalArgumentException("Invalid statistics counter");
      }
    }

    @Override
    public Object samplingKey() { return windowTicks; }

    @Override
    public Sample sample(StatsSamplingContext context, Sample previous) {
      // A non-null previous sample is cast to CounterSample, so the previous sample passed in must
      // be one that a Counter returned earlier.
      var counter = previous == null
          ? new CounterSample(new CounterRate(windowTicks))
          : (CounterSample) previous;
      counter.rate().sample(total, context.tick());
      return counter;
    }
  }

  /** Fixed average rate over the provider's chosen number of ticks. */
  public record Rate(BigInteger amount, long ticks) implements Value {
    public Rate {
      if (amount.signum() < 0 || ticks <= 0) {
        throw new IllegalArgumentException("Invalid statistics rate");
      }
    }

    @Override
    public Sample sample(StatsSamplingContext context, Sample previous) {
      // The rate is amount per ticks, scaled to the displayed ticks; amount 100 over 1 tick shown
      // per second (20 ticks) gives 2000 at the row's decimal count.
      return format -> format.number(StatsNumbers.rate(
          amount,
          ticks,
          format.ticks(),
          format.decimals()));
    }
  }

  /** Static text, copied when sampled. */
  public record Text(Component text) implements Value {
    public Text { text = Objects.requireNonNull(text).copy(); }

    @Override
    public Sample sample(StatsSamplingContext context, Sample previous) {
      // One copy is taken at sample time, and each format call returns a further copy, so a caller
      // that changes the result cannot change later renders.
      var sample = text.copy();
      return format -> sample.copy();
    }
  }

  public record MaximumUse(Object resource) implements Value {
    public MaximumUse { Objects.requireNonNull(resource); }

    @Override
    public Sample sample(StatsSamplingContext context, Sample previous) {
      // Demand is read once at sample time and treated as a per-tick amount; a resource the
      // context does not know reads as zero.
      var amount = context.demand(resource);
      return format -> format.number(StatsNumbers.rate(
          amount,
          1,
          format.ticks(),
          format.decimals()));
    }
  }

  /** Non-negative energy demand per tick for a resource. */
  public record EnergyUse(Object resource, BigInteger perTick) {
    public EnergyUse {
      Objects.requireNonNull(resource);
      if (perTick.signum() < 0) {
        throw new IllegalArgumentException("Negative energy demand");
      }
    }
  }

  public static Component label(String key) {
    return Component.translatable("screen.mmdlib.stats." + key);
  }

  public static Row rf(String id, Value value) {
    return new Row(id, label(id), value, Component.literal("RF"), 0, true);
  }

  /**
   * The given rate is per tick, so it is scaled by the timescale's tick count when shown per
   * timescale.
   */
  public static Row transfer(String id, long rate) {
    return rf(id, new Rate(BigInteger.valueOf(rate), 1));
  }

  public static Row cycles(String id, Value value) {
    // Cycle rows show two decimals, unlike RF rows, which show none.
    return new Row(id, label(id), value, label("cycles_unit"), 2, true);
  }
}
