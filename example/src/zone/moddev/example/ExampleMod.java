package zone.moddev.example;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLConstructModEvent;

import zone.moddev.mc.lib.MMDLib;
import zone.moddev.mc.lib.api.MaterialExtensions;
import zone.moddev.mc.lib.common.runtime.RuntimeContentRegistrar;

/** The example mod: MMDLib loads its definitions; the content of its own namespace goes through its own registrar. */
@Mod(ExampleMod.MODID)
public class ExampleMod {
    public static final String MODID = "example";

    public ExampleMod(IEventBus modBus) {
        var registrar = new RuntimeContentRegistrar(MODID, MaterialExtensions.GLOBAL, modBus);
        // MMDLib's construct work (loading every mod's definitions) runs before this mod's.
        modBus.addListener(FMLConstructModEvent.class, event -> event.enqueueWork(() -> {
            MMDLib.sounds().forEach((id, sound) -> {
                if (id.getNamespace().equals(MODID)) registrar.queueSound(id, sound);
            });
            MMDLib.creativeTabs().forEach((id, tab) -> {
                if (id.getNamespace().equals(MODID)) registrar.queueTab(id, tab);
            });
            for (var results : java.util.List.of(MMDLib.loadedMaterials(), MMDLib.standaloneBlocks(),
                    MMDLib.standaloneItems(), MMDLib.standaloneFluids())) {
                results.forEach((id, result) -> {
                    if (id.getNamespace().equals(MODID)) registrar.queue(result);
                });
            }
        }));
    }
}
