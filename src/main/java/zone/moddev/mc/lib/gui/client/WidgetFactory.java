package zone.moddev.mc.lib.gui.client;

/**
 * Creates element-local custom widget instances.
 */
@FunctionalInterface
public interface WidgetFactory {
    /**
     * Creates one instance for one custom element.
     *
     * @param access element-scoped runtime access
     * @return element-local instance
     */
    WidgetInstance create(WidgetAccess access);
}
