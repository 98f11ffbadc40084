package zone.moddev.mc.lib.gui.runtime.component;

import java.util.List;

import net.minecraft.network.chat.Component;

import zone.moddev.mc.lib.gui.model.Element;

/** Supplemental server-authoritative tooltip lines for a rendered element. */
public interface ServerTooltips extends MenuComponent {
    /**
     * Lines added for the given element.
     */
    List<Component> lines(Element element);
}
