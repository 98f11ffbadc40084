/*
 * Describes a label that shows either fixed text or a value read through a processor variable, but
 * never both. Layout and field rules are checked in the constructor and again in validate. A
 * variable label needs a ScreenHost. Its value is checked against processor defaults when the
 * definition loads, and against the host when the screen opens. Each snapshot turns the stored
 * value into a Component through displayLines, which accepts components, scalars, strings split
 * into translation keys, and flat lists of these.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.ElementSnapshot;
import zone.moddev.mc.lib.gui.model.ProcessorVariable;
import zone.moddev.mc.lib.gui.model.Text;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.machine.feature.Processor;

public class LabelElement implements Element {
    private final Common common;
    private final Text text;
    private final Optional<String> variable;
    private final Optional<ProcessorVariable> binding;
    private final int width;
    private final int height;
    private final boolean translateLines;

    public LabelElement(Common common, Text text) {
        // A static label with no variable. Zero width and height mean the size is measured from
        // the text.
        this(common, text, Optional.empty(), 0, 0, false);
    }

    public LabelElement(
        Common common,
        Text text,
        Optional<String> variable,
        int width,
        int height,
        boolean translateLines
    ) {
        this.common = common;
        this.text = text;
        this.variable = variable;
        // The variable is parsed once here, so binding is present exactly when variable is.
        this.binding = variable.map(ProcessorVariable::parse);
        this.width = width;
        this.height = height;
        this.translateLines = translateLines;
        validateLabel();
    }

    @Override
    public int[] measure(TextMeasure text) {
        // A zero width is measured from the text, and a zero height falls back to 9. Labels
        // without text must have both sizes set, so text.width is never asked to measure a null
        // text.
        return new int[]{
                width > 0 ? width : text.width(this.text),
                height > 0 ? height : 9
        };
    }

    public Optional<String> variable() { return variable; }

    @Override
    public void validate() {
        Element.super.validate();
        validateLabel();
    }

    private void validateLabel() {
        if (text == null && variable.isEmpty()) {
            throw new IllegalArgumentException("Label requires text or variable");
        }
        // A variable label may have no static text, and no common value or max either.
        if (variable.isPresent() && (text != null
            || common.value().isPresent()
            || common.max().isPresent())) {
            throw new IllegalArgumentException(
                "Label variable cannot be combined with text/value/max"
            );
        }
        // Sizes must lie in 0..1024, and text-less labels need both from 1. For example, width 80
        // with height 0 on a variable label throws.
        if (width < 0
            || height < 0
            || width > 1024
            || height > 1024
            || text == null && (width == 0 || height == 0)) {
            throw new IllegalArgumentException(
                "Dynamic labels require width and height from 1 to 1024"
            );
        }
    }

    @Override
    public void validateHostType(Class<?> type) {
        // Variable values are read from a ScreenHost, so any other host type is refused up front.
        if (variable.isPresent() && !ScreenHost.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException(
                "Processor-variable label requires a ScreenHost"
            );
        }
    }

    @Override
    public void validateDefinition(Map<String, Processor<?>> processors) {
        if (variable.isEmpty()) return;
        // Renders the processors' default value only to make unsupported value types fail when the
        // definition loads.
        displayLines(binding.orElseThrow().defaultValue(processors));
    }

    private Object storedValue(ScreenHost host) {
        return binding.orElseThrow().read(host);
    }

    @Override
    public void validateHost(ScreenHost host) {
        // Fails at host validation if the host's current value cannot be shown.
        if (variable.isPresent()) displayLines(storedValue(host));
    }

    @Override
    public Optional<ElementSnapshot> snapshot(ScreenHost host) {
        // Static labels produce no snapshot. Variable labels produce one holding the rendered
        // current value.
        return variable.map(ignored -> new ElementSnapshot(displayLines(storedValue(host)), 0));
    }

    public Component displayLines(Object value) {
        // Components are copied so the caller can change the result without touching the stored
        // value.
        if (value instanceof Component component) return component.copy();
        if (value instanceof List<?> list) {
            MutableComponent result = Component.empty();
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) result.append("\n");
                // Only one level of lines is allowed. Each element is converted by this same
                // method and joined with newlines.
                if (list.get(i) instanceof List<?>) {
                    throw new IllegalArgumentException("Nested label lines are unsupported");
                }
                result.append(displayLines(list.get(i)));
            }
            return result;
        }
        if (value instanceof String string && translateLines) {
            MutableComponent result = Component.empty();
            // \R splits on any line break, and -1 keeps empty and trailing parts. So "a\n\nb"
            // gives key a, two newlines, then key b, and empty parts add only their break.
            var parts = string.split("\\R", -1);
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) result.append("\n");
                if (!parts[i].isEmpty()) result.append(Component.translatable(parts[i]));
            }
            return result;
        }
        // Strings that are not translated, numbers and booleans are shown as their toString text.
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return Component.literal(value.toString());
        }
        throw new IllegalArgumentException(
            "Label variable must contain text, a number, a boolean, or a list of lines"
        );
    }

    @Override
    public Common common() { return common; }

    public Text text() { return text; }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        var other = (LabelElement) object;
        return Objects.equals(common, other.common)
            && Objects.equals(text, other.text)
            && variable.equals(other.variable)
            && width == other.width
            && height == other.height
            && translateLines == other.translateLines;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash = 31 * hash + Objects.hashCode(common);
        hash = 31 * hash + Objects.hashCode(text);
        // The last four fields are hashed together through Objects.hash before being mixed in.
        hash = 31 * hash + Objects.hash(variable, width, height, translateLines);
        return hash;
    }

    @Override
    public String toString() {
        return "LabelElement[common=" + common + ", text=" + text + ",variable=" + variable + ",width=" + width
            + ",height=" + height + ",translateLines=" + translateLines + "]";
    }
}
