/*
 * Gives button controls their input behavior. A click reaches the default handling only while the
 * button is enabled in the current presentation state. A disabled button still returns CONSUME, so
 * the click stops there. The value label comes from the button's mapping of the current value.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.Optional;

import zone.moddev.mc.lib.gui.model.Text;
import zone.moddev.mc.lib.gui.model.elements.ButtonControl;

public class ButtonBehavior extends DefaultElementBehavior implements ValueLabelProvider {
    private final ButtonControl button;

    public ButtonBehavior(final ButtonControl button, final ElementAccess access) {
        super(access);
        this.button = button;
    }

    @Override
    public Click mouseClicked(final double x, final double y, final int mouseButton) {
        return button.enabled(access.presentation().state()) ? super.mouseClicked(x, y, mouseButton) : Click.CONSUME;
    }

    @Override
    public Optional<Text> valueLabel() {
        return button.labelFor(access.value());
    }
}
