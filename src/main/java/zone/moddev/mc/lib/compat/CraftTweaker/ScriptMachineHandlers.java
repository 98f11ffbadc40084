/*
 * Lets scripts attach handlers to the start and finish of machine cycles. Both public entry points
 * go through register, which turns the script's name into an id, registers a callback on the
 * shared catalog's event registry under that id, and returns the id as text. The registered
 * callback wraps each raw cycle context in a ScriptMachineCycleContext before calling the script
 * handler. exists looks up the same callback map, so a script can test an id it got back earlier.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;

import org.openzen.zencode.java.ZenCodeType;
import org.slf4j.Logger;

import zone.moddev.mc.lib.api.MaterialEvent;
import zone.moddev.mc.lib.api.MaterialEventContexts;
import zone.moddev.mc.lib.api.MaterialEventTypes;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/machines/MachineHandlers")
@ZenCodeType.Name("mods.mmdlib.MachineHandlers")
public final class ScriptMachineHandlers {

    private static final Logger LOGGER = LogUtils.getLogger();

    private ScriptMachineHandlers() {
    }

    @ZenCodeType.Method
    public static String onStart(String name, ScriptMachineCycleHandler handler) {
        return register(name, MaterialEventTypes.MACHINE_CYCLE_START, handler);
    }

    @ZenCodeType.Method
    public static String onFinish(String name, ScriptMachineCycleHandler handler) {
        return register(name, MaterialEventTypes.MACHINE_CYCLE_FINISH, handler);
    }

    /**
     * Takes a full id such as the string returned by onStart or onFinish; a malformed id makes
     * ResourceLocation.parse throw instead of returning false.
     */
    @ZenCodeType.Method
    public static boolean exists(String id) {
        return ScriptDefinitions.catalog().events().callbacks().containsKey(ResourceLocation.parse(id));
    }

    private static String register(String name, MaterialEvent<MaterialEventContexts.MachineCycle> event,
                                   ScriptMachineCycleHandler handler) {
        final var id = ScriptDefinitionProperties.mmdlibId(name, "machine handler");
        // Catching RuntimeException keeps a failing script handler from escaping into event
        // dispatch: it is logged with its id and the cycle carries on. Errors that are not
        // RuntimeExceptions still propagate.
        ScriptDefinitions.catalog().events().registerCallback(id, event, context -> {
            try {
                handler.handle(new ScriptMachineCycleContext(context));
            } catch (RuntimeException exception) {
                LOGGER.error("Script machine handler {} failed", id, exception);
            }
        });
        // Returned in the same string form that exists parses back.
        return id.toString();
    }
}
