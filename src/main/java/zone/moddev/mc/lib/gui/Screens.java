/*
 * Holds the current set of bound screens as an immutable map behind a volatile field, so readers
 * see either the old set or the new one in full.
 */
package zone.moddev.mc.lib.gui;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.load.ScreenBinder;

public final class Screens {
	private static volatile Map<ResourceLocation, ScreenBinder.Bound> screens = Map.of();
	private Screens() {}

	public static Map<ResourceLocation, ScreenBinder.Bound> all() {return screens;}
	public static Optional<ScreenBinder.Bound> get(ResourceLocation id) {return Optional.ofNullable(screens.get(id));}

	public static void install(Map<ResourceLocation, ScreenBinder.Bound> loaded) {
		// The map is replaced as a whole, never edited in place.
		screens = Map.copyOf(loaded);
	}
}
