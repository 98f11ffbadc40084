/*
 * Defines the callback that scripts implement to react to a block event, receiving the event's
 * context.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/events/BlockEventHandler")
@ZenCodeType.Name("mods.mmdlib.BlockEventHandler")
@FunctionalInterface
public interface ScriptBlockEventHandler {
    @ZenCodeType.Method
    void handle(ScriptBlockEventContext context);
}
