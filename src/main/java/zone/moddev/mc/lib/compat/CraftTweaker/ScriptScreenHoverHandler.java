/*
 * Callback a script registers through ScreenHandlers.onHover. It receives a
 * ScriptScreenHoverContext for each hover event it is given.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/screens/ScreenHoverHandler")
@ZenCodeType.Name("mods.mmdlib.ScreenHoverHandler")
@FunctionalInterface
public interface ScriptScreenHoverHandler {
	@ZenCodeType.Method
	void handle(ScriptScreenHoverContext context);
}
