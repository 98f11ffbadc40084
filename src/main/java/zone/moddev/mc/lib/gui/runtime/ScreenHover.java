package zone.moddev.mc.lib.gui.runtime;

import zone.moddev.mc.lib.gui.model.Element;

/**
 * Hover change for one element of a menu, marked by entered.
 */
public record ScreenHover(MachineMenu menu, Element element, boolean entered) {}
