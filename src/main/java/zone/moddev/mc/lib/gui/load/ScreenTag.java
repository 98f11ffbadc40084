/*
 * Describes one tag of the screen schema: its role, the type it yields, the factory that builds
 * that value from a ScreenXml, the group names it belongs to, its attributes and the rules for its
 * children. A mutable Builder collects these pieces, and the private constructor then freezes them
 * into unmodifiable copies. Element builders start with the shared ScreenSchemas.COMMON
 * attributes. Children.accepts lets a parent check a child either by its exact tag name or by
 * whether the child's tag lists the rule's group.
 */
package zone.moddev.mc.lib.gui.load;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.xml.namespace.QName;

import zone.moddev.mc.lib.gui.model.Element;

/// One screen tag: what it builds, the groups it stands in, its attributes and the children it accepts.
public final class ScreenTag<T> {
    /**
     * Only ELEMENT makes the builder pre-fill the common attributes; the other roles start with
     * none.
     */
    public enum Role { ELEMENT, DOCUMENT, DATA, PLACEHOLDER, FILL }

    /// Accepted children: the tags of a group, or one tag, from min to max times ([Integer#MAX_VALUE] is unbounded).
    public record Children(String group, QName tag, int min, int max) {
        public Children {
            // Exactly one of group and tag must be set, and 0 <= min <= max; for example group "x"
            // with 0..1 is accepted, while a rule with neither group nor tag, or with 2..1, is
            // rejected.
            if ((group == null) == (tag == null) || min < 0 || max < min)
                throw new IllegalArgumentException("Invalid children: " + (group != null ? group : tag) + " " + min + ".." + max);
        }

        public boolean accepts(QName name, ScreenTag<?> child) {
            // Group names on both sides pass through ScreenSchemas.name in the builder, so this
            // membership test compares names in the same form.
            return tag != null ? tag.equals(name) : child.groups().contains(group);
        }
    }

    private final Role role;
    private final Class<T> type;
    private final Function<ScreenXml, ? extends T> factory;
    private final Set<String> groups;
    private final Map<String, ScreenAttribute> attributes;
    private final List<Children> children;

    private ScreenTag(Builder<T> builder) {
        role = builder.role;
        type = builder.type;
        factory = builder.factory;
        // Set.copyOf keeps no iteration order, so the insertion order of groups is lost here,
        // unlike attributes.
        groups = Set.copyOf(builder.groups);
        // The LinkedHashMap copy keeps insertion order: common attributes come first, then the
        // tag's own; re-adding a common name replaces its value but keeps its original position.
        attributes = Collections.unmodifiableMap(new LinkedHashMap<>(builder.attributes));
        children = List.copyOf(builder.children);
    }

    /// Starts an element tag; it accepts the attributes every element shares (id, value, tooltip, clicks...).
    public static <E extends Element> Builder<E> element(Class<E> type, Function<ScreenXml, E> factory) {
        return new Builder<>(Role.ELEMENT, type, factory);
    }

    /**
     * Package-private entry point for non-element roles; these get no common attributes unless
     * ELEMENT is passed.
     */
    static <T> Builder<T> builder(Role role, Class<T> type, Function<ScreenXml, T> factory) {
        return new Builder<>(role, type, factory);
    }

    public Role role() { return role; }
    public Class<T> resultType() { return type; }
    public Set<String> groups() { return groups; }
    public Map<String, ScreenAttribute> attributes() { return attributes; }
    public List<Children> children() { return children; }

    public T create(ScreenXml xml) {
        // Class.cast checks at runtime that the factory's product really is of resultType; a null
        // product passes through as null.
        return type.cast(factory.apply(xml));
    }

    public static final class Builder<T> {
        private final Role role;
        private final Class<T> type;
        private final Function<ScreenXml, ? extends T> factory;
        private final Set<String> groups = new LinkedHashSet<>();
        private final Map<String, ScreenAttribute> attributes = new LinkedHashMap<>();
        private final List<Children> children = new ArrayList<>();

        private Builder(Role role, Class<T> type, Function<ScreenXml, ? extends T> factory) {
            this.role = Objects.requireNonNull(role);
            this.type = Objects.requireNonNull(type);
            this.factory = Objects.requireNonNull(factory);
            // This runs before any attribute() call, so a tag can override a common attribute by
            // adding one with the same name.
            if (role == Role.ELEMENT) attributes.putAll(ScreenSchemas.COMMON);
        }

        public Builder<T> attribute(String name, ScreenAttribute attribute) {
            // Names are normalised first, so two spellings that ScreenSchemas.name maps to the
            // same key replace each other.
            attributes.put(ScreenSchemas.name(name), Objects.requireNonNull(attribute));
            return this;
        }

        public Builder<T> groups(String... names) {
            for (var name : names) groups.add(ScreenSchemas.name(name));
            return this;
        }

        public Builder<T> children(String group, int min, int max) {
            children.add(new Children(ScreenSchemas.name(group), null, min, max));
            return this;
        }

        public Builder<T> children(QName tag, int min, int max) {
            children.add(new Children(null, tag, min, max));
            return this;
        }

        public ScreenTag<T> build() {
            return new ScreenTag<>(this);
        }
    }
}
