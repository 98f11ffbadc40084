/*
 * Reload listener that, on each data reload, reads the JSON files under the mmdlib/machine_part
 * resource directory, parses them into machine part definitions, checks them against every
 * registered item id and installs them. subject supplies each item's optional template and
 * material properties while parsing.
 */
package zone.moddev.mc.lib.machine.neoforge;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

import zone.moddev.mc.lib.MMDLib;
import zone.moddev.mc.lib.common.types.MMDItem;
import zone.moddev.mc.lib.common.types.MMDMaterial;
import zone.moddev.mc.lib.machine.internals.MachineParts;
import zone.moddev.mc.lib.machine.internals.PartSubject;

/**
 * Loads, checks and installs `mmdlib/machine_part` resources.
 */
public final class MachinePartsLoader extends SimpleJsonResourceReloadListener {
    private MachinePartsLoader() {
        super(new Gson(), "mmdlib/machine_part");
    }

    public static void register(AddReloadListenerEvent event) {
        event.addListener(new MachinePartsLoader());
    }

    /**
     * Always returns a present value; template and properties are empty when MMDLib has no
     * definition or material for the item.
     */
    public static Optional<PartSubject> subject(ResourceLocation item) {
        return Optional.of(new PartSubject(
                item,
                Optional.ofNullable(MMDLib.itemDefinitions().get(item)).map(MMDItem::template),
                Optional.ofNullable(MMDLib.itemMaterials().get(item)).map(MMDMaterial::properties)));
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager,
                         ProfilerFiller profiler) {
        // Checking against the item registry's keys runs before the parsed parts are installed.
        MachineParts parts = MachineParts.parse(files, MachinePartsLoader::subject);
        parts.check(BuiltInRegistries.ITEM.keySet());
        MachineParts.install(parts);
    }
}
