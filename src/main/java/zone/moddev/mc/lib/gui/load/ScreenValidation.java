/*
 * Runs whole-screen checks on a prepared Screen model. A first pass collects every element id, so
 * the second pass can resolve hover-shows references to elements that appear later. The second
 * pass runs each element's own validation and its screen-level validation with one shared context,
 * then checks hover-shows and max. Runtime failures other than ScreenException are rewrapped with
 * the element's source, line and validation name. Spacer placement and fill orientation are then
 * checked over the body and tab trees.
 */
package zone.moddev.mc.lib.gui.load;

import java.util.HashMap;

import zone.moddev.mc.lib.gui.WidgetTypes;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Orientation;
import zone.moddev.mc.lib.gui.model.Screen;

/// Prepared-model checks that must observe the complete screen.
public final class ScreenValidation {

    private ScreenValidation() {}

    /// Validates ids, element rules, hover targets, spacers and fill orientation across the screen.
    public static void check(Screen screen, WidgetTypes widgets) {
        var ids = new HashMap<String, Element>();
        // One context serves every element, so claims made through unique() span the whole screen.
        var context = new ScreenValidationContext(screen);
        for (var element : screen.elements()) {
            Common c = element.common();
            var source = screen.source(c);
            // The first element with an id keeps it. The duplicate is reported at the later
            // element's line.
            if (c.id().isPresent() && ids.putIfAbsent(c.id().get(), element) != null)
                throw new ScreenException(source, c.line(), "Duplicate id: " + c.id().get());
        }
        for (var element : screen.elements()) {
            Common c = element.common();
            var source = screen.source(c);
            var line = c.line();
            try {
                element.validate(widgets);
                element.validateScreen(context);
            } catch (ScreenException failure) {
                // A ScreenException already carries its own location, so it is rethrown unchanged.
                throw failure;
            } catch (RuntimeException failure) {
                // For example, a validation name of "slot" and the message "Duplicate x" give
                // "slot: Duplicate x". An empty name leaves the message bare.
                var name = element.validationName();
                throw new ScreenException(source, line, (name.isEmpty() ? "" : name + ": ")
                        + failure.getMessage(), failure);
            }
            if (c.hoverShows().isPresent() && !ids.containsKey(c.hoverShows().get()))
                throw new ScreenException(source, line, "hover-shows names no element: " + c.hoverShows().get());
            if (c.max().isPresent() && c.value().isEmpty())
                throw new ScreenException(source, line, "max needs value");
        }
        checkSpacers(screen);
        // Top-level body and tab elements are checked as if their parent stacks vertically. A
        // vertical fill placed directly there is therefore rejected.
        for (var element : screen.body()) checkFill(screen, element, true);
        for (var element : screen.tabs()) checkFill(screen, element, true);
    }

    /**
     * A vertical fill is allowed only where the parent lays out horizontally, and a horizontal
     * fill only where it lays out vertically. Each element's verticalChildren decides which case
     * applies to its own children.
     */
    private static void checkFill(Screen screen, Element element, boolean verticalParent) {
        var source = screen.source(element.common());
        Orientation orientation = element.fillOrientation().orElse(null);
        if (orientation == Orientation.VERTICAL && verticalParent)
            throw new ScreenException(source, element.common().line(),
                    "A vertical length=\"fill\" matches the height of its row, " +
                            "so it belongs directly in an <hbox>");
        if (orientation == Orientation.HORIZONTAL && !verticalParent)
            throw new ScreenException(source, element.common().line(),
                    "A horizontal length=\"fill\" matches the width of its column, " +
                            "so it belongs directly in a <vbox>, <group>, <view> or <side-tab>");
        var vertical = element.verticalChildren(verticalParent);
        for (var child : element.children()) checkFill(screen, child, vertical);
    }

    private static void checkSpacers(Screen screen) {
        for (var element : screen.elements()) {
            if (!element.acceptsSpacers())
                for (var child : element.children())
                    if (child.spacer())
                        throw new ScreenException(screen.source(child.common()), child.common().line(),
                                "<spacer> belongs directly inside a vbox or hbox");
        }
        // Top-level body elements have no parent element to accept spacers, so a spacer there is
        // rejected too.
        for (var element : screen.body())
            if (element.spacer())
                throw new ScreenException(screen.source(element.common()), element.common().line(),
                        "<spacer> belongs directly inside a vbox or hbox");
    }
}
