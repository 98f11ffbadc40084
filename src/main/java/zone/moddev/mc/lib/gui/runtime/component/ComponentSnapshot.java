package zone.moddev.mc.lib.gui.runtime.component;

/**
 * Server-side sink used while a {@link MenuSnapshot} component samples state.
 */
public interface ComponentSnapshot {
    <T> void put(ComponentSync<T> definition, T value);
}
