/*
 * Builds the tooltip rows for a hovered element. If the cursor is inside the element behavior's
 * additional hit bounds and that behavior returns rows, those rows are used as they are. Otherwise
 * the code walks from the target up its chain of visible parents: the target and its behavior
 * append their own rows, and each ancestor and its behavior append rows about the child below it.
 * A Context record is given to every step and supplies values, text and default lines, where {key}
 * placeholders are filled in and newlines start new rows.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Text;
import zone.moddev.mc.lib.gui.model.TooltipContext;

public final class ElementTooltips { 
    private ElementTooltips() {}
 
    /**
     * Returns an unmodifiable list of copied rows, or an empty list when the target is hidden.
     */
    public static List<Component> collect(Element target, ElementRenderAccess access, Function<Element,
        ElementBehavior> behaviors, int x, int y, boolean shift, boolean control, boolean alt) {
        if (!access.visible(target)) return List.of();
        var targetBehavior = behaviors.apply(target);
        // Empty rows from the additional hit bounds fall through to the normal parent walk.
        if (targetBehavior.additionalHitBounds().filter(r -> r.contains(x, y)).isPresent()) {
            var rows = targetBehavior.tooltip(x, y);
            if (!rows.isEmpty()) return copyRows(rows);
        }
        var rows = new ArrayList<Component>(); 
        // Identity-based, so cycle detection compares references rather than equals().
        var visited = Collections.newSetFromMap(new IdentityHashMap<Element, Boolean>());
        Element child = null; 
        // The walk ends at the root or at the first hidden ancestor, so a hidden parent also hides
        // every element above it.
        for (var current = target; current != null && access.visible(current); current = access.parent(current).orElse(null)) {
            // A parent chain that comes back to an element it has already visited throws instead
            // of looping forever.
            if (!visited.add(current)) throw new IllegalArgumentException("Cyclic tooltip parent chain"); 
            var context = new Context(target, current, Optional.ofNullable(child), x, y, shift, control, alt, access); 
            // child is null only on the first pass, when current is the target itself.
            if (child == null) { 
                current.appendTooltip(context, rows);
                targetBehavior.appendTooltip(context, rows);
            } else { 
                current.appendChildTooltip(context, rows);
                behaviors.apply(current).appendChildTooltip(context, rows);
            }
            child = current;
        } 
        return copyRows(rows);
    }
 
    /**
     * Each row is copied, so callers can change the result without touching the components that
     * produced it.
     */
    private static List<Component> copyRows(List<Component> rows) {
        return rows.stream().<Component>map(Component::copy).toList();
    }
 
    private record Context(Element target, Element element, Optional<Element> child,
        int mouseX, int mouseY, boolean shiftDown, boolean controlDown, boolean altDown,
        ElementRenderAccess access) implements TooltipContext { 
        @Override public Object value(Element e, boolean maximum) { return access.value(e, maximum); }
        @Override public Component text(Text value) { return access.text(value); }
        @Override public List<Component> serverLines() { return access.serverTooltip(element); }
        /**
         * Rows are appended in a fixed order: server lines, then authored text, then the shift
         * hint, then value tooltip lines.
         */
        @Override public void appendDefaults(List<Component> rows) {
            rows.addAll(serverLines());
            var common = element.common();
            // While shift is held, the shift text is used, falling back to the normal tooltip text
            // when there is none.
            var authored = shiftDown ? common.tooltipShift().or(element::tooltipText) : element.tooltipText();
            authored.ifPresent(t -> {
                var arguments = new LinkedHashMap<String, String>();
                // A ValueLabelProvider label, when present, takes the place of the element's
                // formatted value.
                arguments.put("value", access.capability(element, ValueLabelProvider.class).flatMap(ValueLabelProvider::valueLabel)
                    .map(label -> text(label).getString()).orElseGet(() -> element.displayText(value(), shiftDown).getString()));
                arguments.put("max", element.displayText(maximum(), shiftDown).getString());
                // These arguments are put after value and max, so an element can override either
                // of them.
                element.tooltipArguments(value(), maximum()).forEach((key, argument) -> arguments.put(key, text(argument).getString()));
                appendLines(text(t), arguments, rows);
            });
            // The hint appears only when a shift text exists and shift is not being held.
            if (common.tooltipShift().isPresent() && !shiftDown) {
                rows.add(Component.translatable("screen.mmdlib.shift_for_more"));
            }
            element.valueTooltip(value(), maximum())
                .forEach(line -> appendLines(line, Map.of(), rows));
        }
    }
 
    /**
     * Fills in placeholders inside each styled span and splits on newlines into rows that keep the
     * span's style; for example, "A {value}\nB" with value 5 gives the rows "A 5" and "B".
     */
    private static void appendLines(Component component, Map<String, String> arguments,
        List<Component> rows) {
        var parts = new ArrayList<MutableComponent>();
        parts.add(Component.empty());
        component.visit((style, span) -> {
            for (var entry : arguments.entrySet()) {
                span = span.replace("{" + entry.getKey() + "}", entry.getValue());
            }
            // The -1 limit keeps trailing empty pieces, so a span that ends in a newline still
            // starts a new row.
            var lines = span.split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) parts.add(Component.empty());
                parts.getLast().append(Component.literal(lines[i]).withStyle(style));
            }
            return Optional.empty();
        }, Style.EMPTY);
        // A trailing empty row left by a final newline is dropped, but a lone empty row is kept.
        if (parts.size() > 1 && parts.getLast().getString().isEmpty()) parts.removeLast();
        rows.addAll(parts);
    }
}
