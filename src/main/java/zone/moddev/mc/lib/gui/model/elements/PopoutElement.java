package zone.moddev.mc.lib.gui.model.elements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.WidgetTypes;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Edge;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.PopoutKind;
import zone.moddev.mc.lib.gui.model.Screen;
import zone.moddev.mc.lib.gui.model.Text;
import zone.moddev.mc.lib.gui.model.TextMarkup;
import zone.moddev.mc.lib.gui.value.ValueType;
import zone.moddev.mc.lib.gui.value.ValueTypes;

/**
 * {@code <popout>}: an edge-anchored drawer handle. {@code kind=INFO} needs static text;
 * {@code kind=WARNING|ERROR} needs a value getter whose reported text lines are shown. */
public record PopoutElement(Common common, PopoutKind kind, Optional<ResourceLocation> icon,
                            Edge edge, Optional<Text> text) implements Element {

    /** Stable per-screen drawer identity: the element id when present, otherwise the kind plus
     * the ordinal among the anonymous popouts of the same kind on the same edge, in tab order. */
    public String drawerId(Screen screen) {
        // An explicit id wins, so named popouts keep their drawer identity however the tabs are
        // reordered.
        if (common.id().isPresent()) return "popout:id:" + common.id().get();
        int n = 0;
        for (var element : screen.tabs()) {
            // Identity comparison stops the count at this element, so n is the number of earlier
            // matches: the third anonymous WARNING popout on one edge gets ordinal 2. If this
            // element is not among the tabs, every match is counted.
            if (element == this) break;
            // Popouts with an id never use up an ordinal. Giving one an id does shift the ordinals
            // of the anonymous popouts after it.
            if (element instanceof PopoutElement other && other.edge() == edge && other.kind() == kind
                    && other.common().id().isEmpty()) n++;
        }
        return "popout:kind:" + kind.name() + ":" + edge + ":" + n;
    }

    /** The handle icon, defaulting to the bundled per-kind icon when the model omitted one. */
    public ResourceLocation iconOrDefault() {
        return icon.orElse(ResourceLocation.fromNamespaceAndPath("mmdlib",
                "icon_" + kind.name().toLowerCase(Locale.ROOT)));
    }

    /** Accent colour per popout kind. */
    public int colour() {
        // The switch has no default, so adding a PopoutKind constant stops this from compiling
        // until that kind gets a colour.
        return switch (kind()) {
            case INFO -> 15848546;
            case WARNING -> 15182928;
            case ERROR -> 14179417;
        };
    }

    /** Hover lines: the resolved text markup, then the reported value lines, separated by blank lines. */
    public List<Component> content(Object value, Function<Text, Component> resolve) {
        var lines = new ArrayList<Component>();
        text().ifPresent(markup -> lines.add(TextMarkup.markup(resolve.apply(markup).getString())));
        // The blank separator goes in only when there is text and the value is a Component or a
        // non-empty list. A list holding no Components still adds the separator.
        boolean separatorPending = !lines.isEmpty() && (value instanceof Component
                || value instanceof List<?> values && !values.isEmpty());
        if (separatorPending) lines.add(Component.empty());
        // Copies are returned so that restyling a line never changes the reported component.
        if (value instanceof Component component) lines.add(component.copy());
        else if (value instanceof List<?> values) {
            for (var entry : values) {
                if (entry instanceof Component component) {
                    lines.add(component.copy());
                    // Every Component entry is followed by a blank line, so a list value leaves a
                    // trailing blank line. Entries that are not Components are dropped.
                    lines.add(Component.empty());
                }
            }
        }
        return List.copyOf(lines);
    }

    @Override
    public int[] measure(TextMeasure text) {
        // The size is independent of the text and of the content lines.
        return new int[]{ 22, 24 }; // fixed handle footprint
    }

    @Override
    public Set<ValueType<?>> valueKinds(WidgetTypes widgets) {
        return Set.of(ValueTypes.TEXT, ValueTypes.TEXT_LIST);
    }

    @Override
    public void validate() {
        Element.super.validate();
        // INFO has no value getter to fall back on, so its text is mandatory. The other kinds may
        // omit text and show only the reported lines.
        if (kind == PopoutKind.INFO && text.isEmpty())
            throw new IllegalArgumentException("An info <popout> needs text");
        if (kind != PopoutKind.INFO && common.value().isEmpty())
            throw new IllegalArgumentException("A " + kind.name().toLowerCase(Locale.ROOT)
                    + " <popout> needs a value getter reporting it");
    }
}
