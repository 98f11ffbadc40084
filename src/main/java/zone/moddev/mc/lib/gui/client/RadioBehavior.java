/*
 * Forwards a radio's click to the enclosing OptionSelection with the button and current modifiers,
 * passing when there is no such parent.
 */
package zone.moddev.mc.lib.gui.client;

import zone.moddev.mc.lib.gui.model.elements.RadioElement;

public class RadioBehavior extends DefaultElementBehavior {
    private final RadioElement radio;

    public RadioBehavior(final RadioElement radio, final ElementAccess access) {
        super(access);
        this.radio = radio;
    }

    @Override
    protected Click click(final double x, final double y, final int button) {
        // A radio with its own click bindings leaves the click to them.
        if (radio.common().clicks().any()) {
            return Click.PASS;
        }
        return OptionSelection.parent(radio, access.presentation())
                .map(selection -> selection.activate(radio, button, access.modifiers()))
                .orElse(Click.PASS);
    }
}
