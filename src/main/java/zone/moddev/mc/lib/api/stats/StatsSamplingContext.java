/*
 * Carries the current tick and a copy of the per-resource demand map, which values read while
 * being sampled.
 */
package zone.moddev.mc.lib.api.stats;

import java.math.BigInteger;
import java.util.IdentityHashMap;
import java.util.Map;

/** Tick and per-resource demands available while sampling statistics. */
public final class StatsSamplingContext {
  private final long tick;
  private final Map<Object, BigInteger> demands;

  public StatsSamplingContext(long tick, Map<Object, BigInteger> demands) {
    this.tick = tick;
    // The identity map matches a resource only by the exact object reference, never by equals.
    this.demands = new IdentityHashMap<>(demands);
  }

  public long tick() { return tick; }

  public BigInteger demand(Object resource) {
    // Resources with no entry report zero demand.
    return demands.getOrDefault(resource, BigInteger.ZERO);
  }
}
