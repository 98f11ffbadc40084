/*
 * Turns face indexes and addon slot indexes into screen rectangles for the automation addon panel.
 * Face squares come from a fixed grid table. Addon, filter, toggle and item bounds and the content
 * height are all read from one shared AutomationInventoryElement, so every call measures the same
 * slot model. The public constants give sizes that other drawing code lines up against.
 */
package zone.moddev.mc.lib.gui.layout;

import zone.moddev.mc.lib.gui.model.containers.AutomationInventoryElement;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;

/** Pure geometry for face/output automation addons. */
public final class AutomationLayout {
    /**
     * One static slot model built with the "addons" id, reused by every method below.
     */
    private static final AutomationInventoryElement SLOTS =
            new AutomationInventoryElement("addons");

    public static final int WIDTH = 112;
    public static final int RAIL = 22;
    public static final int TOP = 4;

    public static final int TAB_HEIGHT = 24;
    public static final int SELECTOR_WIDTH = RAIL;
    public static final int SELECTOR_PITCH = 16;
    public static final int SELECTOR_LIMIT = 8;
    public static final int EDITOR_X = 24;
    public static final int EDITOR_Y = 123;
    public static final int PADDING = 4;
    public static final int EDITOR_PADDING = PADDING;
    public static final int FILTER_ITEM_SIZE = 12;
    public static final int SELECTOR_ROW_HEIGHT = SELECTOR_PITCH + 2;

    /**
     * Grid column and row for each face index 0 to 5, scaled by 18 pixels in face().
     */
    private static final int[][] FACES = {
            {1, 1}, {2, 2}, {0, 1}, {2, 1}, {1, 0}, {1, 2}
    };

    private AutomationLayout() {
    }

    public static Rect face(int face) {
        // Example: face 2 looks up cell {0, 1}, giving x = 36 + 0 = 36, y = 7 + 18 = 25, and an
        // 18x18 square. An index outside 0 to 5 throws ArrayIndexOutOfBoundsException.
        return new Rect(36 + FACES[face][0] * 18,
                7 + FACES[face][1] * 18,
                18, 18);
    }

    public static Rect addon(int face) {
        return SLOTS.drawerSlotBounds(face);
    }

    public static Rect filter(int face) {
        // Filter slots follow the four addon slots.
        return SLOTS.drawerSlotBounds(4 + face);
    }

    public static Rect filterToggle(int face) {
        return SLOTS.filterToggleBounds(face);
    }

    /**
     * Takes the slot element at this index and asks it where its item sits inside that slot's
     * drawer bounds. It then builds a square using the appearance's item size.
     */
    public static Rect item(int face) {
        SlotElement element = SLOTS.slots().get(face);
        int[] position = element.itemPosition(SLOTS.drawerSlotBounds(face));
        int size = element.appearance().itemSize();
        return new Rect(position[0], position[1], size, size);
    }

    public static int contentHeight(boolean filterSlot, boolean configuredFilter) {
        return SLOTS.contentHeight(filterSlot, configuredFilter);
    }
}
