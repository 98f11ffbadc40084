package zone.moddev.mc.lib.api.stats;

/**
 * Supplies statistics for display.
 */
@FunctionalInterface
public interface StatsProvider {
  /**
   * Statistics.EMPTY is an immutable value with no rows that an implementation may return.
   */
  Statistics statistics();
}
