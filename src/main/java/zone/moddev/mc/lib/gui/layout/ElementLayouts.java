/*
 * Fail-fast measuring helpers for layout policies. size checks an element's measured {width,
 * height}. stack and row add up children along one axis with gaps only between them, and
 * stackPositions turns a vertical stack into rects. oriented and align map main and cross sizes to
 * width and height and give start offsets.
 */
package zone.moddev.mc.lib.gui.layout;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import zone.moddev.mc.lib.gui.model.Align;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Orientation;

/** Shared fail-fast primitives used by built-in Screen SPI layout policies. */
public final class ElementLayouts {
    private ElementLayouts() {
    }

    public static int[] size(Element element, TextMeasure text) {
        int[] result = element.measure(text);
        // Rejects null, any length other than 2, or a negative dimension, naming the element
        // class.
        if (result == null || result.length != 2 || result[0] < 0 || result[1] < 0) {
            throw new IllegalArgumentException(
                    "Invalid measured size for " + element.getClass().getName());
        }
        return result;
    }

    public static int[] stack(List<? extends Element> children, int gap, TextMeasure text) {
        int width = 0;
        // Puts n - 1 gaps between n children, so an empty list gives {0, 0}. Example: heights 10,
        // 12 and 8 with gap 2 give a height of 30 + 4 = 34, and the width is the widest child.
        int height = Math.max(0, children.size() - 1) * gap;
        for (Element child : children) {
            var childSize = size(child, text);
            width = Math.max(width, childSize[0]);
            height += childSize[1];
        }
        return new int[]{width, height};
    }

    public static int[] row(List<? extends Element> children, int gap, TextMeasure text) {
        int width = Math.max(0, children.size() - 1) * gap;
        int height = 0;
        for (Element child : children) {
            var childSize = size(child, text);
            width += childSize[0];
            height = Math.max(height, childSize[1]);
        }
        return new int[]{width, height};
    }

    public static int[] oriented(Orientation orientation, int cross, int main) {
        return orientation == Orientation.VERTICAL ? new int[]{cross, main} : new int[]{main, cross};
    }

    public static Map<Element, Rect> stackPositions(
            List<? extends Element> children, Rect bounds, int gap, TextMeasure text) {
        var result = new IdentityHashMap<Element, Rect>();
        int y = bounds.y();
        for (Element child : children) {
            var size = size(child, text);
            // Stretching children take the full bounds width. x never moves, and y advances by
            // each height plus the gap.
            result.put(child, new Rect(bounds.x(), y, child.stretchX() ? bounds.width() : size[0],
                    size[1]));
            y += size[1] + gap;
        }
        return result;
    }

    public static int align(Align value, int space, int size) {
        return switch (value) {
            case START -> 0;
            // Example: space 100 and size 30 give 35. A size larger than the space gives a
            // negative offset.
            case CENTER -> (space - size) / 2;
            case END -> space - size;
        };
    }
}
