/*
 * Describes a named display time scale by its length in ticks, with defensive copies of its label
 * and unit components. Built-in tick, second and minute scales use translated keys, and checked
 * validates a provider's list.
 */
package zone.moddev.mc.lib.api.stats;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Translated time scale available to statistics providers. */
public record StatsTimescale(
    ResourceLocation id, int ticks, Component label, Component unit) {
  /**
   * The limit is enforced only by checked; the record constructor does not apply it.
   */
  public static final int MAX_TIMESCALES = 16;

  public static final StatsTimescale TICK = builtin("tick", 1);
  public static final StatsTimescale SECOND = builtin("second", 20);
  public static final StatsTimescale MINUTE = builtin("minute", 1_200);

  public static final List<StatsTimescale> DEFAULTS =
      List.of(TICK, SECOND, MINUTE);

  public StatsTimescale {
    Objects.requireNonNull(id);
    if (ticks <= 0) throw new IllegalArgumentException("Timescale ticks must be positive");
    label = Objects.requireNonNull(label).copy();
    unit = Objects.requireNonNull(unit).copy();
  }

  @Override public Component label() { return label.copy(); }
  @Override public Component unit() { return unit.copy(); }

  /**
   * For name "second", the label key is per_second and the unit key is second, both under the
   * screen.mmdlib.stats prefix, with id mmdlib:second.
   */
  private static StatsTimescale builtin(String name, int ticks) {
    return new StatsTimescale(
        ResourceLocation.parse("mmdlib:" + name),
        ticks,
        Statistics.label("per_" + name),
        Statistics.label(name));
  }

  /**
   * Copies the list first, which rejects null elements, then throws if it has more than 16 entries
   * or two scales share an id.
   */
  public static List<StatsTimescale> checked(List<StatsTimescale> timescales) {
    var result = List.copyOf(timescales);
    if (result.size() > MAX_TIMESCALES
        || result.stream().map(StatsTimescale::id).distinct().count() != result.size()) {
      throw new IllegalArgumentException("Too many statistics timescales or duplicate IDs");
    }
    return result;
  }
}
