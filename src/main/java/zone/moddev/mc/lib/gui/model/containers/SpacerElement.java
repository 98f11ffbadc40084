package zone.moddev.mc.lib.gui.model.containers;

import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;

/// Empty element that takes a share of the space its vbox or hbox leaves over.
public record SpacerElement(Common common) implements Element {
    @Override public int[] measure(TextMeasure text) { return new int[] { 0, 0 }; }

    @Override public boolean spacer() { return true; }
}
