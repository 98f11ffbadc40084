/*
 * Wraps one parsed XML node and turns its string attributes into typed values such as IDs,
 * colours, pixel sizes, enums, translation keys and value references. Bad input is reported as a
 * ScreenException carrying the node's source and line. Every wrapper created for a child shares
 * one State with the root, so parsed children and Common records are cached per node and reused.
 * Reading children goes through read, which finds the tag's factory in ScreenTags and hands it a
 * new wrapper for the child, so nested elements build recursively.
 */
package zone.moddev.mc.lib.gui.load;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.WidgetTypes;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Interaction;
import zone.moddev.mc.lib.gui.model.Text;
import zone.moddev.mc.lib.gui.model.ValueRef;

/** Typed read access for one validated XML element. */
public final class ScreenXml {
    /**
     * Shared by the root wrapper and every child wrapper made by read, so caches and origins span
     * the whole screen.
     */
    private final State state;
    private final ScreenReader.Node node;

    /**
     * Screen-wide inputs plus caches keyed by reference, so nodes or records that compare equal
     * still get separate entries.
     */
    private static final class State {
        final ResourceLocation id;
        final WidgetTypes widgets;
        final ScreenTags tags;
        /**
         * Keyed by identity because Common is a record; two elements with identical attributes
         * would otherwise collapse into one entry.
         */
        final Map<Common, String> origins = new IdentityHashMap<>();
        final Map<ScreenReader.Node, Common> common = new IdentityHashMap<>();
        final Map<ScreenReader.Node, Object> parsed = new IdentityHashMap<>();

        State(ResourceLocation id, WidgetTypes widgets, ScreenTags tags) {
            this.id = id;
            this.widgets = widgets;
            this.tags = tags;
        }
    }

    /**
     * Root entry point that starts a fresh State; child wrappers use the private constructor to
     * share it instead.
     */
    ScreenXml(ResourceLocation id, ScreenReader.Node node, WidgetTypes widgets, ScreenTags tags) {
        this(new State(id, widgets, tags), node);
    }

    private ScreenXml(State state, ScreenReader.Node node) {
        this.state = state;
        this.node = node;
    }

    public ScreenReader.Node node() {
        return node;
    }

    public ResourceLocation screenId() {
        return state.id;
    }

    public WidgetTypes widgets() {
        return state.widgets;
    }

    public ScreenTags tags() {
        return state.tags;
    }

    public Map<Common, String> origins() {
        // Copies before wrapping, so callers get a snapshot that later parsing does not change and
        // that cannot alter the shared map.
        return Collections.unmodifiableMap(new IdentityHashMap<>(state.origins));
    }

    public Common common() {
        // Built on the first call for this node and returned unchanged afterwards, so origins gets
        // one entry per node.
        return state.common.computeIfAbsent(node, this::common);
    }

    public List<Element> children() {
        return children(Element.class);
    }

    public <T> List<T> children(Class<T> type) {
        // Children keep document order, and each goes through read, so a child already parsed is
        // not created again.
        return node.children().stream().map(child -> read(child, type)).toList();
    }

    /**
     * Cached results are type-checked on every call, so one node read as two unrelated types fails
     * on the second.
     */
    public <T> T read(ScreenReader.Node child, Class<T> type) {
        try {
            Object parsed = state.parsed.get(child);
            if (parsed == null) {
                // The factory gets a wrapper for the child that shares State, so the child's own
                // children and Common use the same caches.
                parsed = state.tags.require(child).create(new ScreenXml(state, child));
                state.parsed.put(child, parsed);
            }
            if (!type.isInstance(parsed)) {
                throw new IllegalArgumentException("Tag produces " + parsed.getClass().getSimpleName()
                        + "; expected " + type.getSimpleName());
            }
            return type.cast(parsed);
        } catch (ScreenException failure) {
            throw failure;
        } catch (RuntimeException failure) {
            // Other runtime failures get the child's location and a tag prefix, e.g. "<gauge>:
            // Missing ..." style messages.
            throw new ScreenException(child.source(), child.line(), "<" + child.tag() + ">: " + failure.getMessage(), failure);
        }
    }

    public String attribute(String name) {
        String value = node.attributes().get(name);
        // Only absence is an error; an empty string is returned unchanged.
        if (value == null) throw error("Missing attribute: " + name);
        return value;
    }

    public Optional<String> optional(String name) {
        return Optional.ofNullable(node.attributes().get(name));
    }

    public Optional<Text> text(String name) {
        return text(node, name);
    }

    public List<String> words(String name) {
        return words(node, name);
    }

    public Optional<ValueRef> value(String name) {
        return value(node, name);
    }

    public Optional<ResourceLocation> id(String name) {
        return id(node, name);
    }

    public Optional<Integer> color(String name) {
        return color(node, name);
    }

    public int size(String name, int minimum) {
        return size(node, name, minimum);
    }

    public int length(int minimum) {
        return length(node, minimum);
    }

    public int integer(String name) {
        return integer(node, name);
    }

    public boolean flag(String name) {
        // The attribute must be present; only the exact strings "true" and "1" count, so "TRUE" or
        // "yes" read as false.
        return Set.of("true", "1").contains(attribute(name));
    }

    public <E extends Enum<E>> E enumValue(Class<E> type, String name) {
        return enumValue(type, node, name);
    }

    public ScreenException error(String message) {
        return error(node, message);
    }

    /**
     * An interaction-target without an interaction is rejected, and a missing target becomes an
     * empty string.
     */
    private Optional<Interaction> interaction(ScreenReader.Node node) {
        Optional<ResourceLocation> type = id(node, "interaction");
        String target = node.attributes().get("interaction-target");
        if (type.isEmpty()) {
            if (target != null) {
                throw error(node, "interaction-target needs interaction");
            }
            return Optional.empty();
        }
        return Optional.of(new Interaction(type.get(), target == null ? "" : target));
    }

    private Common common(ScreenReader.Node node) {
        Map<String, String> attributes = node.attributes();
        String recipes = attributes.get("jei-recipes");
        // jei-recipes is a whitespace-separated ID list, e.g. " a:b  c:d " gives [a:b, c:d], and a
        // blank value gives an empty list. Offsets default to 0 when absent.
        Common common = new Common(
                Optional.ofNullable(attributes.get("id")),
                value(node, "value"), value(node, "max"),
                text(node, "tooltip"), text(node, "tooltip-shift"),
                new Common.Clicks(id(node, "on-click"), id(node, "on-right-click"),
                        id(node, "on-shift-click"), id(node, "on-shift-right-click"), id(node, "click-sound")),
                id(node, "on-hover"),
                Optional.ofNullable(attributes.get("hover-shows")),
                recipes == null || recipes.isBlank() ? List.of()
                        : Arrays.stream(recipes.trim().split("\\s+"))
                        .map(ResourceLocation::parse).toList(),
                attributes.containsKey("offset-x") ? offset(node, "offset-x") : 0,
                attributes.containsKey("offset-y") ? offset(node, "offset-y") : 0,
                node.line(),
                interaction(node));
        // Records where this Common came from so later checks can report its source.
        state.origins.put(common, node.source());
        return common;
    }

    /**
     * The attribute holds a translation key; name-fallback supplies optional literal text and is
     * only allowed alongside the key.
     */
    private Optional<Text> text(ScreenReader.Node node, String name) {
        String key = node.attributes().get(name);
        Optional<String> fallback = Optional.ofNullable(node.attributes().get(name + "-fallback"));
        if (key == null) {
            if (fallback.isPresent()) {
                throw error(node, name + "-fallback needs " + name + " (a translation key)");
            }
            return Optional.empty();
        }
        return Optional.of(new Text(translationKey(key), fallback));
    }

    public String translationKey(String key) {
        // Replaces every "{machineId}" with the screen ID, e.g. "gui.{machineId}.title" with
        // mod:press gives "gui.mod:press.title".
        return key.replace("{machineId}", state.id.toString());
    }

    private List<String> words(ScreenReader.Node node, String name) {
        // Missing or blank gives an empty list; runs of whitespace split once, so "a  b" gives [a,
        // b].
        String value = node.attributes().getOrDefault(name, "").trim();
        return value.isEmpty() ? List.of() : List.of(value.split("\\s+"));
    }

    private Optional<ValueRef> value(ScreenReader.Node node, String name) {
        return Optional.ofNullable(node.attributes().get(name)).map(ValueRef::parse);
    }

    private Optional<ResourceLocation> id(ScreenReader.Node node, String name) {
        String value = node.attributes().get(name);
        if (value == null) {
            return Optional.empty();
        }
        // tryParse returns null for malformed IDs, and the error names the attribute and the bad
        // text.
        ResourceLocation id = ResourceLocation.tryParse(value);
        if (id == null) {
            throw error(node, "Invalid ID in " + name + ": " + value);
        }
        return Optional.of(id);
    }

    private Optional<Integer> color(ScreenReader.Node node, String name) {
        String value = node.attributes().get(name);
        if (value == null) return Optional.empty();
        // Skips the first character, the leading marker, and reads hex. Seven characters such as
        // "#FF8000" get full alpha, giving 0xFFFF8000. Other lengths are used as given, so
        // "#80FF8000" keeps alpha 0x80.
        long rgb = Long.parseLong(value.substring(1), 16);
        return Optional.of((int) (value.length() == 7 ? 0xFF000000L | rgb : rgb));
    }

    private int size(ScreenReader.Node node, String name, int minimum) {
        int pixels = pixels(node, name);
        // Both limits are inclusive: minimum to 1024 pixels.
        if (pixels < minimum || pixels > 1024) {
            throw error(node, name + " must be from " + minimum + " to "
                    + 1024 + " px, not " + pixels);
        }
        return pixels;
    }

    private int length(ScreenReader.Node node, int minimum) {
        // The exact word "fill" returns the Element.FILL sentinel and skips the range check.
        return "fill".equals(node.attributes().get("length")) ? Element.FILL : size(node, "length", minimum);
    }

    private int offset(ScreenReader.Node node, String name) {
        int pixels = pixels(node, name);
        // Accepts -64 to 64 inclusive.
        if (Math.abs(pixels) > 64) {
            throw error(node, name + " must be within " + 64
                    + " px either way, not " + pixels);
        }
        return pixels;
    }

    private int pixels(ScreenReader.Node node, String name) {
        // Expects the attribute to be present; the common offsets check containsKey before
        // calling.
        String value = node.attributes().get(name).trim();
        try {
            // A plain integer is pixels. An "s" suffix means slots of Element.SLOT (18) pixels,
            // rounded half up: "2s" gives 36 and "0.25s" gives 4.5, rounded to 5.
            if (!value.endsWith("s")) return Integer.parseInt(value);
            BigDecimal slots = new BigDecimal(value.substring(0, value.length() - 1));
            return slots.multiply(BigDecimal.valueOf(Element.SLOT))
                    .setScale(0, RoundingMode.HALF_UP).intValueExact();
        } catch (NumberFormatException | ArithmeticException ex) {
            throw error(node, name + " is too large: " + value);
        }
    }

    private int integer(ScreenReader.Node node, String name) {
        // No range check; a non-numeric value throws NumberFormatException from parseInt.
        return Integer.parseInt(node.attributes().get(name).trim());
    }

    private <E extends Enum<E>> E enumValue(Class<E> type, ScreenReader.Node node, String name) {
        // Upper-cased with Locale.ROOT and hyphens become underscores, e.g. "top-left" gives
        // TOP_LEFT; unknown names throw from Enum.valueOf.
        return Enum.valueOf(type, node.attributes().get(name).toUpperCase(Locale.ROOT)
                .replace('-', '_'));
    }

    private ScreenException error(ScreenReader.Node node, String message) {
        return new ScreenException(node.source(), node.line(), message);
    }
}
