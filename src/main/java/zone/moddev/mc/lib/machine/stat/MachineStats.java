/*
 * Computes final numeric stat values for a machine by applying modifiers to each defined stat's
 * base value and clamping the result. compute builds an immutable snapshot keyed by stat name in
 * sorted order, and get and values read it afterwards. Modifiers whose stat name matches no
 * definition are never used.
 */
package zone.moddev.mc.lib.machine.stat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Resolves a machine's base, modified stats, using modifiers.
*/
public final class MachineStats {

  /**
   * Snapshot with no stats, so get throws for every name.
   */
  public static final MachineStats EMPTY = new MachineStats(Map.of());

  /**
   * Creates a new stat profile out of adding modifiers.
   */
  public static MachineStats compute(Map<String, StatDefinition> stats, Collection<StatModifier> modifiers) {
    TreeMap<String, Double> values = new TreeMap<>();
    stats.forEach((name, definition) -> {
      ArrayList<Double> add = new ArrayList<>();
      ArrayList<Double> base = new ArrayList<>();
      ArrayList<Double> total = new ArrayList<>();
      for (StatModifier modifier : modifiers) {
        if (!modifier.stat().equals(name)) {
          continue;
        }
        // Any operation outside these three cases is ignored.
        switch (modifier.op()) {
          case ADD_VALUE -> add.add(modifier.amount());
          case ADD_MULTIPLIED_BASE -> base.add(modifier.amount());
          case ADD_MULTIPLIED_TOTAL -> total.add(modifier.amount());
          default -> {
          }
        }
      }

      // Additive amounts go first, then the summed base multipliers scale that total once, then
      // each total multiplier compounds. For example, base 10 with ADD_VALUE 2,
      // ADD_MULTIPLIED_BASE 0.5 and ADD_MULTIPLIED_TOTAL 0.1 gives 12, then 18, then 19.8 before
      // clamping.
      double value = definition.base() + sum(add);
      value += value * sum(base);
      Collections.sort(total);
      for (double amount : total) {
        value *= 1.0 + amount;
      }
      values.put(name, definition.clamp(value));
    });

    return new MachineStats(values);
  }

  private final Map<String, Double> values;

  private MachineStats(Map<String, Double> values) {
    this.values = Collections.unmodifiableMap(values);
  }

  /**
   * Throws rather than returning a default when the stat had no definition at compute time.
   */
  public double get(String stat) {
    Double value = this.values.get(stat);
    if (value == null) {
      throw new IllegalArgumentException("Machine has no stat " + stat);
    }
    return value;
  }

  public Map<String, Double> values() {
    return this.values;
  }

  private static double sum(List<Double> amounts) {
    // Sorting fixes the order of floating-point additions, so the sum does not depend on the order
    // in which modifiers were supplied.
    Collections.sort(amounts);
    double sum = 0.0;
    for (double amount : amounts) {
      sum += amount;
    }
    return sum;
  }

  @Override
  public String toString() {
    return "MachineStats" + this.values;
  }

}
