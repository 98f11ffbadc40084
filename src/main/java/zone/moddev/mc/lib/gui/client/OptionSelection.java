/*
 * Capability a container exposes so its option children can ask whether they are selected and hand
 * their activation to it; parent looks it up on the option's direct parent only.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.Optional;

import zone.moddev.mc.lib.gui.model.Element;

public interface OptionSelection {
    boolean selected(Element option);

    ElementBehavior.Click activate(Element option, int button, int modifiers);

    static Optional<OptionSelection> parent(final Element option, final ElementRenderAccess access) {
        return access.parent(option).flatMap(parent -> access.capability(parent, OptionSelection.class));
    }
}
