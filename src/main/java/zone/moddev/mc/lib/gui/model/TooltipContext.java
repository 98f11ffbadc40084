package zone.moddev.mc.lib.gui.model;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;

/** Information available while building an element's tooltip. */
public interface TooltipContext {
    Element target();
    Element element();
    Optional<Element> child();
    int mouseX();
    int mouseY();
    boolean shiftDown();
    boolean controlDown();
    boolean altDown();
    /** The element's value, or its maximum when maximum is true. */
    Object value(Element element, boolean maximum);
    /**
     * Both defaults read element(), not target().
     */
    default Object value() { return value(element(), false); }
    default Object maximum() { return value(element(), true); }
    /** Resolves text for display. */
    Component text(Text text);
    /** Tooltip lines supplied by the server. */
    List<Component> serverLines();
    /** Appends the default tooltip lines. */
    void appendDefaults(List<Component> lines);
}
