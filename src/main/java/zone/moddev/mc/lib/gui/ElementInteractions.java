/*
 * Keeps a global, synchronized map from ids to custom interaction types for built-in controls,
 * with the fluid tank container interaction preregistered. Lookups of unknown ids and repeated
 * registrations both throw.
 */
package zone.moddev.mc.lib.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.model.ResourceBinding;
import zone.moddev.mc.lib.gui.model.elements.FluidTankElement;
import zone.moddev.mc.lib.gui.runtime.ScreenClick;

/** Registry of custom interaction types for built-in controls. */
@SuppressWarnings("unused")
public final class ElementInteractions {
	public interface Type {
		void validate(String data);
		boolean click(ScreenClick click, String data);
		default Optional<ResourceBinding> resourceBinding(final String data) { return Optional.empty(); }
	}
	/**
	 * Every access goes through the synchronized methods, since the map itself is not thread-safe.
	 */
	private static final Map<ResourceLocation, Type> TYPES = new HashMap<>();

	static {
		register(FluidTankElement.INTERACTION_ID, FluidTankElement.containerInteractionType());
	}

	private ElementInteractions() {}

	public static synchronized void register(final ResourceLocation id, final Type type) {
		// Registration is first-wins: a second type for the same id throws and leaves the first
		// one in place.
		if (TYPES.putIfAbsent(Objects.requireNonNull(id), Objects.requireNonNull(type)) != null) {
			throw new IllegalArgumentException("Duplicate element interaction: " + id);
		}
	}

	public static synchronized Type require(final ResourceLocation id) {
		final var type = TYPES.get(id);
		if (type == null) throw new IllegalArgumentException("Unknown element interaction: " + id);
		return type;
	}
}
