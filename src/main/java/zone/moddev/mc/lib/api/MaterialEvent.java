package zone.moddev.mc.lib.api;

import java.util.Objects;

/**
 * Named event whose callbacks receive a typed runtime context.
 * @param name event name
 * @param contextType context class
 */
public record MaterialEvent<C>(String name, Class<C> contextType) {
	/**
	 * Rejects null, empty and whitespace-only names. The context type is required so callbacks
	 * receive a typed context.
	 */
	public MaterialEvent {
		if (name == null || name.isBlank()) {
			throw new IllegalArgumentException("Blank event name");
		}
		Objects.requireNonNull(contextType);
	}
}
