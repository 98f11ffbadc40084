/*
 * Keeps a deque of (tick, count) samples and reports the average increase between the oldest and
 * newest kept samples, scaled to a display unit and formatted by StatsNumbers.rate.
 */
package zone.moddev.mc.lib.api.stats;

import java.math.BigInteger;
import java.util.ArrayDeque;

/**
 * Averages a monotonic counter over a short tick window.
 */
public final class CounterRate {
  private record Sample(long tick, BigInteger count) {}

  private final int window;
  private final ArrayDeque<Sample> samples = new ArrayDeque<>();

  public CounterRate(int ticks) { window = ticks; }

  public void sample(BigInteger count, long tick) {
    // A tick that does not advance or a count that drops starts a new history, so the difference
    // is never negative and the elapsed ticks stay positive.
    if (!samples.isEmpty()
        && (tick <= samples.getLast().tick() || count.compareTo(samples.getLast().count()) < 0)) {
      samples.clear();
    }
    samples.addLast(new Sample(tick, count));

    // Drops samples older than tick minus window but always keeps the newest; window 20 at tick
    // 100 removes ticks below 80.
    while (samples.size() > 1 && samples.getFirst().tick() < tick - window) {
      samples.removeFirst();
    }
  }

  public String format(int ticksPerUnit, int maximumFractionDigits) {
    if (samples.size() < 2) return "—";
    var first = samples.getFirst();
    var last = samples.getLast();
    return StatsNumbers.rate(
        last.count().subtract(first.count()),
        last.tick() - first.tick(),
        ticksPerUnit,
        maximumFractionDigits);
  }
}
