/*
 * An immutable statistics page whose components are copied in the constructor and again by every
 * accessor, so no caller shares a mutable component with a stored page.
 */
package zone.moddev.mc.lib.gui.runtime;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** One immutable page prepared by the server statistics component. */
public record StatsPage(ResourceLocation id, Component label, List<Component> lines) {
    /** Maximum raw rows in one page. */
    public static final int MAX_ROWS = 4096;

    /**
     * A null id or label throws, and more than MAX_ROWS lines throws before any line is copied;
     * the stored list comes from toList and cannot be modified.
     */
    public StatsPage {
        Objects.requireNonNull(id);
        label = Objects.requireNonNull(label).copy();
        if (lines.size() > MAX_ROWS) throw new IllegalArgumentException("Too many statistics rows");
        lines = lines.stream().<Component>map(Component::copy).toList();
    }

    @Override
    public Component label() { return label.copy(); }

    @Override
    public List<Component> lines() { return lines.stream().<Component>map(Component::copy).toList(); }
}
