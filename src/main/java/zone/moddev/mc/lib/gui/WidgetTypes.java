/*
 * Keeps a synchronized registry of widget types by id that accepts registrations until it is
 * frozen. After that, only lookups succeed, and unknown ids throw.
 */
package zone.moddev.mc.lib.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

@SuppressWarnings("unused")
public final class WidgetTypes {
	public static final WidgetTypes GLOBAL = new WidgetTypes();
	private final Map<ResourceLocation, WidgetType> types = new HashMap<>();
	private boolean frozen;

	public synchronized void register(final ResourceLocation id, final WidgetType type) {
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(type, "type");
		// Once frozen, every registration throws, however valid its id and type.
		if (frozen) throw new IllegalStateException("Widget types are frozen; register during mod construction");
		if (types.putIfAbsent(id, type) != null) throw new IllegalArgumentException("Duplicate widget type: " + id);
	}

	public synchronized WidgetType require(final ResourceLocation id) {
		final var type = types.get(id);
		if (type == null) throw new IllegalArgumentException("Unknown widget type: " + id);
		return type;
	}

	public synchronized void freeze() {frozen = true;}
}
