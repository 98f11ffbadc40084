/*
 * Callback a script implements to react to redstone changes. It receives one ScriptRedstoneContext
 * per change it is handed.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/events/RedstoneHandler")
@ZenCodeType.Name("mods.mmdlib.RedstoneHandler")
@FunctionalInterface
public interface ScriptRedstoneHandler {
	@ZenCodeType.Method
	void handle(ScriptRedstoneContext context);
}
