/*
 * Script callback passed to ScriptBlockProperties.onBroken; each event call hands it a fresh
 * ScriptBreakContext.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/events/BreakHandler")
@ZenCodeType.Name("mods.mmdlib.BreakHandler")
@FunctionalInterface
public interface ScriptBreakHandler {
    @ZenCodeType.Method
    void handle(ScriptBreakContext context);
}
