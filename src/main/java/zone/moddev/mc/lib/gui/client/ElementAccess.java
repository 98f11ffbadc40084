/*
 * Gives an element's client-side behaviour and renderers access to that element, its bounds,
 * value, maximum and presentation, and to the screen around it: other elements, pending actions,
 * navigation, the carried stack, slot reservations and recipe display. The single-argument submit
 * and click defaults target the access's own element, and click plays a click sound only when the
 * action was actually sent.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.gui.ElementAction;
import zone.moddev.mc.lib.gui.ElementActions;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;
import zone.moddev.mc.lib.machine.inventory.SlotPlan;

public interface ElementAccess {
    Element element();
    Rect bounds();
    Object value();
    Object maximum();
    ElementRenderAccess presentation();
    /**
     * By default no service of any type is offered.
     */
    default <T> Optional<T> service(Class<T> type) {
        return Optional.empty();
    }

    List<Element> elements();
    ResourceLocation screenId();

    boolean pending(Element element);

    <T> boolean submit(Element element, ElementAction<T> action, T data);

    default <T> boolean submit(ElementAction<T> action, T data) {
        return submit(element(), action, data);
    }

    /**
     * Sends a Click carrying the button, the current modifier flags and the click count; the sound
     * follows only a successful submit.
     */
    default boolean click(ElementAction<ElementActions.Click> action, int button, int count) {
        var sent = submit(action, new ElementActions.Click(button, modifiers(), count));
        if (sent) ClickSounds.play(element());
        return sent;
    }

    /** Bit flags: 1 for Shift, 2 for Control, 4 for Alt. */
    default int modifiers() {
        // For example Shift with Alt held gives 1 | 4 = 5, and Control alone gives 2.
        return (Screen.hasShiftDown() ? 1 : 0)
                | (Screen.hasControlDown() ? 1 << 1 : 0)
                | (Screen.hasAltDown() ? 1 << 2 : 0);
    }

    void navigate(String screen, String target);

    ItemStack carried();

    SlotPlan reservation(SlotElement slot);

    boolean showRecipes();
}
