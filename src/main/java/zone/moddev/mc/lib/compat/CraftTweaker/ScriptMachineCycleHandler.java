/*
 * Defines the single-method callback a script supplies to run its own code when a machine cycle
 * event fires, receiving a script-facing view of that cycle.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/machines/MachineCycleHandler")
@ZenCodeType.Name("mods.mmdlib.MachineCycleHandler")
@FunctionalInterface
public interface ScriptMachineCycleHandler {

    @ZenCodeType.Method
    void handle(ScriptMachineCycleContext context);
}
