package zone.moddev.mc.lib.gui.runtime.component;

/**
 * Typed view passed to components after their synchronized state changed.
 */
public interface ComponentStateView {
    <T> T get(ComponentSync<T> definition);
}
