package zone.moddev.mc.lib.compat.CraftTweaker;

import net.neoforged.bus.api.IEventBus;

import zone.moddev.mc.lib.api.MaterialExtensions;

public final class CraftTweakerInit {
    private CraftTweakerInit() {}

    /** Registers CraftTweaker scripts as a material definition source and the material packs on the mod bus. */
    public static void register(final IEventBus modBus) {
        // Script-defined materials join the global definition sources under this label, and the
        // material packs are then registered on the mod bus.
        MaterialExtensions.GLOBAL.registerDefinitionSource("CraftTweaker scripts", ScriptDefinitions::load);
        MaterialPacks.register(modBus);
    }
}
