package zone.moddev.mc.lib.gui.client;

/**
 * Complete local behavior and rendering for one custom element.
 */
public interface WidgetInstance extends ElementBehavior, WidgetRenderer {
}
