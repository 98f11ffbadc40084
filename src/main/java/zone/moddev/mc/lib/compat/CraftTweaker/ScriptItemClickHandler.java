/*
 * Script callback for tool right-clicks: onRightClick in ScriptItemProperties wraps each
 * TOOL_RIGHT_CLICK event in a ScriptItemClickContext and calls handle with it.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import org.openzen.zencode.java.ZenCodeType.Method;
import org.openzen.zencode.java.ZenCodeType.Name;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/events/ItemClickHandler")
@Name("mods.mmdlib.ItemClickHandler")
@FunctionalInterface
public interface ScriptItemClickHandler {
    @Method
    void handle(ScriptItemClickContext context);
}
