package zone.moddev.mc.lib.api.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Notifies subscribed listeners of a change. */
public final class ChangeSignal {
  private final List<Runnable> listeners = new ArrayList<>();

  public Runnable subscribe(Runnable listener) {
    Objects.requireNonNull(listener);
    // Wrapped so each subscription is removed by its own identity.
    var registered = new Runnable() {
      @Override public void run() { listener.run(); }
    };
    listeners.add(registered);
    // Each handle removes only its own wrapper, even when one listener was subscribed twice;
    // calling it again does nothing.
    return () -> listeners.remove(registered);
  }

  public void changed() {
    // Iterates a snapshot, so listeners may subscribe or unsubscribe while being notified; those
    // changes apply from the next call.
    if (!listeners.isEmpty()) List.copyOf(listeners).forEach(Runnable::run);
  }
}
