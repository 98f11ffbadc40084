package zone.moddev.mc.lib.gui.model.containers;

import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.sync.ElementStateView;
import zone.moddev.mc.lib.gui.sync.ElementStates;

/// Container whose selection can be changed by navigation.
public interface NavigableElement extends Element {
  /// Identifier of the initially selected entry.
  String defaultSelection();

  /// Returns whether an identifier denotes a selectable entry.
  boolean hasSelection(String identifier);

  /// Returns the identifier of the currently selected entry.
  String selected(ElementStateView state);

  /// Changes the selection to the given identifier.
  boolean select(ElementStates states, String identifier);
}
