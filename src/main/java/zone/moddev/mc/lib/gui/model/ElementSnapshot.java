package zone.moddev.mc.lib.gui.model;

/** An element's bound value and maximum. */
public record ElementSnapshot(Object value, Object maximum) {
}
