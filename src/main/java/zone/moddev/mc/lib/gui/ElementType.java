/*
 * Pairs an element class with the document tags that build it, as an immutable value. Each added
 * tag produces a new instance and is checked to be an element tag whose result type fits the
 * class. Registration copies the tags, in the order they were added, into a screen tag registry.
 * The builder wraps a tag builder for the common case of one tag with one factory.
 */
package zone.moddev.mc.lib.gui;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.xml.namespace.QName;

import zone.moddev.mc.lib.gui.load.ScreenAttribute;
import zone.moddev.mc.lib.gui.load.ScreenTag;
import zone.moddev.mc.lib.gui.load.ScreenTags;
import zone.moddev.mc.lib.gui.load.ScreenXml;
import zone.moddev.mc.lib.gui.model.Element;

/** A document tag exposed as a statically typed registration unit. */
@SuppressWarnings("unused")
public final class ElementType<E extends Element> {
	private final Class<E> type;
	private final Map<QName, ScreenTag<? extends E>> tags;

	private ElementType(final Class<E> type, final Map<QName, ScreenTag<? extends E>> tags) {
		this.type = Objects.requireNonNull(type);
		// Copying into a linked map keeps insertion order and protects the instance from later
		// changes to the caller's map.
		this.tags = Collections.unmodifiableMap(new LinkedHashMap<>(tags));
	}

	public static <E extends Element> ElementType<E> of(final Class<E> type) {
		return new ElementType<>(type, Map.of());
	}

	public static <E extends Element> ElementType<E> xml(final QName name, final ScreenTag<E> tag) {
		// The element class comes from the tag's result type, so the tag always fits.
		return of(tag.resultType()).withXml(name, tag);
	}

	public static <E extends Element> Builder<E> xml(final Class<E> type, final QName name, final Function<ScreenXml, E> factory) {
		return new Builder<>(name, ScreenTag.element(type, factory));
	}

	public ElementType<E> withXml(final QName name, final ScreenTag<? extends E> tag) {
		Objects.requireNonNull(name); Objects.requireNonNull(tag);
		// Non-element tags are rejected, as are tags whose result is not a subtype of this element
		// class.
		if (tag.role() != ScreenTag.Role.ELEMENT || !type.isAssignableFrom(tag.resultType())) {
			throw new IllegalArgumentException("Not an element tag for " + type.getName() + ": " + name);
		}
		// Copy-on-write: the receiver is left unchanged, and a repeated tag name throws instead of
		// replacing the old one.
		final var copy = new LinkedHashMap<>(tags);
		if (copy.putIfAbsent(name, tag) != null) throw new IllegalArgumentException("Duplicate element tag: " + name);
		return new ElementType<>(type, copy);
	}

	public Class<E> type() { return type; }
	public void register() { register(ScreenTags.GLOBAL); }
	public void register(final ScreenTags registry) {
		Objects.requireNonNull(registry);
		// Duplicate handling across registrations is left to the registry.
		tags.forEach(registry::register);
	}

	/**
	 * Collects attributes, groups and child limits for a single tag, then builds an element type
	 * holding that one tag.
	 */
	public static final class Builder<E extends Element> {
		private final QName name;
		private final ScreenTag.Builder<E> tag;
		private Builder(final QName name, final ScreenTag.Builder<E> tag) { this.name = Objects.requireNonNull(name); this.tag = tag; }
		public Builder<E> attribute(final String name, final ScreenAttribute attribute) { tag.attribute(name, attribute); return this; }
		public Builder<E> groups(final String... groups) { tag.groups(groups); return this; }
		public Builder<E> children(final String group, final int min, final int max) { tag.children(group, min, max); return this; }
		public Builder<E> children(final QName child, final int min, final int max) { tag.children(child, min, max); return this; }
		public ElementType<E> build() { return ElementType.xml(name, tag.build()); }
	}
}
