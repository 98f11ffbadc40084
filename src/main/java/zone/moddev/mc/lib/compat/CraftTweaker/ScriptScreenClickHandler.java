/*
 * Callback a script registers through ScreenHandlers.onClick. It receives a
 * ScriptScreenClickContext for each click it is given.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/screens/ScreenClickHandler")
@ZenCodeType.Name("mods.mmdlib.ScreenClickHandler")
@FunctionalInterface
public interface ScriptScreenClickHandler {
	@ZenCodeType.Method
	void handle(ScriptScreenClickContext context);
}
