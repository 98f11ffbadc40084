/*
 * Holds two static hover helpers: dispatch sends a GUI hover event with the menu, element and
 * entered flag to the element's onHover handler if one is set; preview finds the element named by
 * the hovered element's hoverShows id and draws it.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.function.Consumer;

import zone.moddev.mc.lib.api.MaterialEventTypes;
import zone.moddev.mc.lib.api.MaterialExtensions;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.runtime.MachineMenu;
import zone.moddev.mc.lib.gui.runtime.ScreenHover;

public final class ElementHover {
    private ElementHover() {}

    public static void dispatch(MachineMenu menu, Element element, boolean entered) {
        element.common().onHover().ifPresent(handler -> MaterialExtensions.GLOBAL.events().dispatch(handler,
                MaterialEventTypes.GUI_HOVER, new ScreenHover(menu, element, entered)));
    }

    public static void preview(Element hovered, ElementRenderAccess access, Consumer<Element> draw) {
        // Nothing is drawn when nothing is hovered, no hoverShows id is set, or no element has
        // that id.
        if (hovered != null) hovered.common().hoverShows().flatMap(access::find).ifPresent(draw);
    }
}
