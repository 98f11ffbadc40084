/*
 * Script callback passed to ScriptBlockProperties.onRightClick. Each click hands it a fresh
 * ScriptClickContext, after the use has already been consumed.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/events/ClickHandler")
@ZenCodeType.Name("mods.mmdlib.ClickHandler")
@FunctionalInterface
public interface ScriptClickHandler {
    @ZenCodeType.Method
    void handle(ScriptClickContext context);
}
