/*
 * Turns script click and hover handlers into callbacks on the catalog's event registry. Each one
 * gets an mmdlib id from its name. Each callback wraps the event in a fresh context object and
 * catches RuntimeException, logging it with the handler id so a failing script does not propagate
 * into the event dispatch. Both kinds use the same "screen handler" id space, and exists checks
 * that shared callback map.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;

import org.openzen.zencode.java.ZenCodeType;
import org.slf4j.Logger;

import zone.moddev.mc.lib.api.MaterialEventTypes;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/screens/ScreenHandlers")
@ZenCodeType.Name("mods.mmdlib.ScreenHandlers")
public final class ScriptScreenHandlers {
	private static final Logger LOGGER = LogUtils.getLogger();

	private ScriptScreenHandlers() {
	}

	@ZenCodeType.Method
	public static String onClick(
		String name,
		ScriptScreenClickHandler handler
	) {
		ResourceLocation id = ScriptDefinitionProperties.mmdlibId(
			name,
			"screen handler"
		);
		ScriptDefinitions.catalog().events().registerCallback(
			id,
			MaterialEventTypes.GUI_CLICK,
			click -> {
				// Only RuntimeException is caught: the handler interface declares no checked
				// exceptions, and Errors still propagate.
				try {
					handler.handle(new ScriptScreenClickContext(click));
				} catch (RuntimeException ex) {
					LOGGER.error(
						"Script screen click handler {} failed",
						id,
						ex
					);
				}
			}
		);
		return id.toString();
	}

	@ZenCodeType.Method
	public static String onHover(
		String name,
		ScriptScreenHoverHandler handler
	) {
		ResourceLocation id = ScriptDefinitionProperties.mmdlibId(
			name,
			"screen handler"
		);
		ScriptDefinitions.catalog().events().registerCallback(
			id,
			MaterialEventTypes.GUI_HOVER,
			hover -> {
				try {
					handler.handle(new ScriptScreenHoverContext(hover));
				} catch (RuntimeException ex) {
					LOGGER.error(
						"Script screen hover handler {} failed",
						id,
						ex
					);
				}
			}
		);
		return id.toString();
	}

	@ZenCodeType.Method
	public static boolean exists(String id) {
		// The check is by id alone, so it does not tell a click handler from a hover handler.
		return ScriptDefinitions.catalog().events().callbacks().containsKey(ResourceLocation.parse(id));
	}
}
