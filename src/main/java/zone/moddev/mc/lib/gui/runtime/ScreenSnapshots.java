/*
 * Builds the per-tick value map for a block entity's screen, placing element i's value at address
 * 2i and its maximum at 2i+1. A ScreenHost's element snapshot fills these first. Binder getters
 * then replace those entries at the same addresses. Results are cached per block entity until the
 * game tick or the bound screen changes, or until invalidate removes them.
 */
package zone.moddev.mc.lib.gui.runtime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;

import zone.moddev.mc.lib.MMDLib;
import zone.moddev.mc.lib.gui.load.ScreenBinder;
import zone.moddev.mc.lib.gui.model.ValueRef;

/**
 * Caches the values read for a block entity's screen for one game tick. Elements bound to the
 * same value share a single getter call.
 */
final class ScreenSnapshots {
  private record Entry(long tick, ScreenBinder.Bound screen, Map<Integer, Object> values) { }

  /**
   * Weak keys let the entry of a block entity that is no longer referenced be collected.
   */
  private static final Map<BlockEntity, Entry> CACHE = new WeakHashMap<>();
  /**
   * Keeps the source:ref keys already logged, so each failing getter is reported once.
   */
  private static final Set<String> FAILURES = new HashSet<>();

  static void invalidate(final BlockEntity entity) {
    CACHE.remove(entity);
  }

  static Map<Integer, Object> read(
      final BlockEntity entity,
      final ScreenBinder.Bound bound
  ) {
    // Needs the entity to be in a level; the cache key is the level's game time.
    final var tick = entity.getLevel().getGameTime();
    final var old = CACHE.get(entity);
    // The bound screen is compared by identity, so a rebound screen misses the cache even within
    // the same tick.
    if (old != null && old.tick() == tick && old.screen() == bound) {
      return old.values();
    }
    final var result = new HashMap<Integer, Object>();
    final var reads = new HashMap<ValueRef, Object>();
    final var elements = bound.screen().elements();
    for (int index = 0; index < elements.size(); index++) {
      final var element = elements.get(index);
      if (entity instanceof final ScreenHost host) {
        final var snapshot = element.snapshot(host);
        if (snapshot.isPresent()) {
          result.put(
              index * 2, ScreenValues.snapshot(snapshot.get().value(), entity.getLevel().registryAccess())
          );
          result.put(
              index * 2 + 1,
              ScreenValues.snapshot(snapshot.get().maximum(), entity.getLevel().registryAccess())
          );
        }
      }
      for (int worker = 0; worker < 2; worker++) {
        // Worker 0 uses the value getter and worker 1 the maximum getter, so element 3 writes
        // addresses 6 and 7.
        final var getter = (worker == 0 ? bound.values() : bound.maxima()).get(element);
        if (getter == null) {
          continue;
        }
        var value = reads.get(getter.ref());
        try {
          // Reuse is decided by containsKey rather than a null check, so a ref that failed or
          // returned null this tick is not called again.
          if (!reads.containsKey(getter.ref())) {
            value = getter.snapshot(entity, entity.getLevel().registryAccess());
          }
        } catch (final VirtualMachineError error) {
          // VirtualMachineError and ThreadDeath propagate; any other throwable is logged once per
          // key and the value stays null.
          throw error;
        } catch (final ThreadDeath death) {
          throw death;
        } catch (final Throwable error) {
          final var key = bound.screen().source() + ":" + getter.ref().text();
          if (FAILURES.add(key)) {
            MMDLib.LOGGER.error("GUI getter failed: {}", key, error);
          }
          // A failed read is stored as null and retried on a later tick.
        }
        reads.put(getter.ref(), value);
        result.put(index * 2 + worker, value);
      }
    }
    CACHE.put(entity, new Entry(tick, bound, result));
    return result;
  }
}
