/*
 * Radio group whose value is the index of the selected option in its options list. Options ask it
 * through selected, and activation submits a click action carrying the clicked option's index.
 */
package zone.moddev.mc.lib.gui.client;

import java.math.BigInteger;

import zone.moddev.mc.lib.gui.ElementActions;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.containers.RadioGroupElement;

public class RadioGroupBehavior extends DefaultElementBehavior implements OptionSelection {
    private final RadioGroupElement group;

    public RadioGroupBehavior(final RadioGroupElement group, final ElementAccess access) {
        super(access);
        this.group = group;
    }

    /**
     * Matches by identity against the direct options, returning -1 when the element is not one of
     * them.
     */
    private int index(final Element option) {
        for (int i = 0; i < group.options().size(); i++) {
            if (group.options().get(i) == option) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean selected(final Element option) {
        final int index = index(option);
        // Index 2 matches only a value equal to BigInteger.valueOf(2); any other value type gives
        // false.
        return index >= 0 && BigInteger.valueOf(index).equals(access.value());
    }

    @Override
    public Click activate(final Element option, final int button, final int modifiers) {
        final int index = index(option);
        if (index < 0 || button < 0 || button > 1) {
            return Click.PASS;
        }
        // The option's index travels as the click's third argument, and the click is consumed
        // whatever submit returns.
        access.submit(ElementActions.CLICK, new ElementActions.Click(button, modifiers, index));
        return Click.CONSUME;
    }
}
