/*
 * Lets a slot element act as a selection slot. Clicking with a carried item or dropping an
 * ingredient submits the slot's selection action, with a stack derived by the element. Nothing is
 * sent while an earlier submission for this slot is pending.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.gui.ElementAction;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;

public class SlotBehavior extends DefaultElementBehavior implements IngredientDropHandler {
    private final SlotElement slot;

    public SlotBehavior(SlotElement slot, ElementAccess access) {
        super(access);
        this.slot = slot;
    }

    protected boolean directInteraction() {
        return false;
    }

    protected Click click(double ux, double uy, int button) {
        // With no valid action the click passes on. While a submission is pending it is consumed,
        // so repeated clicks send nothing.
        if (selectionAction() == null) return Click.PASS;
        if (access.pending(slot)) return Click.CONSUME;
        // The carried stack is copied, and each check gets its own copy, so the stack on the
        // cursor stays unchanged.
        ItemStack carried = access.carried().copy();
        if (!slot.acceptsSelection(button, carried.copy())) return Click.PASS;
        submitSelection(button, carried);
        return Click.CONSUME;
    }

    public List<Component> tooltip(int ux, int uy) {
        return slot.reservationTooltip(access.reservation(slot));
    }

    private ElementAction<ItemStack> selectionAction() {
        // The action counts only if the element still registers this same instance under its id;
        // an equal but distinct object is rejected.
        return slot.selectionAction().filter(action -> slot.action(action.id()).orElse(null) == action).orElse(null);
    }

    private boolean submitSelection(int button, ItemStack value) {
        ElementAction<ItemStack> action = selectionAction();
        // The checks run again here because the drop handler from targets can run later. The
        // result is true only if every check passes and submit returns true.
        return action != null && !access.pending(slot) && slot.acceptsSelection(button, value.copy()) &&
                access.submit(action, slot.selection(button, value.copy()).copy());
    }

    public <T> List<Target<T>> targets(IngredientType<T> type, T ingredient) {
        // Offers one drop target covering the slot bounds. It offers none when there is no action,
        // a submission is pending, the ingredient gives no stack, or the stack is rejected for
        // button 0.
        if (selectionAction() == null || access.pending(slot)) return List.of();
        Optional<ItemStack> selection = slot.selectionIngredient(type.id(), type.snapshot(ingredient));
        if (selection.isEmpty() || !slot.acceptsSelection(0, selection.get().copy())) return List.of();
        // The handler converts the dropped value again instead of reusing selection, and submits
        // it as button 0.
        return List.of(new Target<>("selection", access.bounds(),
                value -> slot.selectionIngredient(type.id(), type.snapshot(value))
                        .map(stack -> submitSelection(0, stack)).orElse(false)));
    }
}
