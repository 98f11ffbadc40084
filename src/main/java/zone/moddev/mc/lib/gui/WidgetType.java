/*
 * Describes a custom widget kind: the value kinds it accepts, a validator for its element, and its
 * named actions, all stored as immutable copies.
 */
package zone.moddev.mc.lib.gui;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.model.elements.CustomElement;
import zone.moddev.mc.lib.gui.value.ValueType;

public record WidgetType(
		Set<ValueType<?>> valueKinds,
		Consumer<CustomElement> validator,
		List<WidgetAction<?>> actions
) {
	public WidgetType(Set<ValueType<?>> valueKinds, Consumer<CustomElement> validator) {
		this(valueKinds, validator, List.of());
	}

	/**
	 * The two-argument constructor passes an empty action list; action ids must be unique, since
	 * lookup returns the first match.
	 */
	public WidgetType {
		valueKinds = Set.copyOf(valueKinds);
		Objects.requireNonNull(validator, "validator");
		actions = List.copyOf(actions);
		final var ids = new HashSet<ResourceLocation>();
		for (var action : actions) {
			if (!ids.add(action.id())) throw new IllegalArgumentException("Duplicate widget action: " + action.id());
		}
	}
	public Optional<WidgetAction<?>> action(ResourceLocation id) {
		return actions.stream().filter(action -> action.id().equals(id)).findFirst();
	}
}
