/*
 * Maps clicks and tooltips on a grid of sample slots to slot indices, using the element's own
 * geometry, and draws each slot from the stored filter configuration. A left click sends "sample"
 * and a right click sends "clear" for the hit index through FilterEdits. Clicks outside every
 * slot, or with any other button, pass through.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.api.automation.FilterControl;
import zone.moddev.mc.lib.gui.layout.Rect;

/**
 * Sample-grid interaction for filter controls.
 */
final class FilterSamplesBehavior implements ElementBehavior {
    /**
     * One renderer is shared by every instance, since render is static.
     */
    private static final SlotRenderer RENDERER = new SlotRenderer();
    private final FilterControl.Samples element;
    private final ElementAccess access;

    FilterSamplesBehavior(FilterControl.Samples element, ElementAccess access) {
        this.element = element;
        this.access = access;
    }

    private int index(double x, double y) {
        return element.sampleIndex(access.bounds(), x, y);
    }

    @Override
    public Click mouseClicked(double x, double y, int button) {
        int index = index(x, y);
        if (index < 0 || button < 0 || button > 1) {
            return Click.PASS;
        }
        FilterEdits.submit(access, element, index, button == 1 ? "clear" : "sample");
        return Click.CONSUME;
    }

    @Override
    public List<Component> tooltip(int x, int y) {
        int index = index(x, y);
        // A position between or outside the slots yields an empty list instead of a tooltip.
        return index < 0 ? List.of() : element.sampleTooltip(FilterDrawing.configuration(access.value()), index);
    }

    static void render(FilterControl.Samples element, ElementRenderers.Context context) {
        var bounds = context.bounds();
        for (int index = 0; index < element.count(); index++) {
            // The second stack is always empty, and each slot is tinted with the control's group
            // colour.
            RENDERER.draw(
                    context.graphics(),
                    element.sampleBounds(bounds, index),
                    element.sampleSlot(index),
                    element.sampleDisplay(FilterDrawing.configuration(context.value()), index),
                    ItemStack.EMPTY,
                    context.access().groupColour(element));
        }
    }
}
