/*
 * Registers the library's four built-in payload groups, each under its own id and protocol version
 * string. Each group's payloads are declared by its network class's register method.
 */
package zone.moddev.mc.lib.gui.runtime.network;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.runtime.AutomationNetwork;
import zone.moddev.mc.lib.gui.runtime.ContainerDrawerNetwork;
import zone.moddev.mc.lib.gui.runtime.RedstoneNetwork;
import zone.moddev.mc.lib.gui.runtime.ScreenNetwork;

public final class BuiltinNetworks {
    private BuiltinNetworks() {}

    static void register(NetworkRegistry registry) {
        // This version string is the one passed to the payload registrar opened for the group at
        // install time.
        registry.register(ResourceLocation.parse("mmdlib:screen"), "21", ScreenNetwork::register);
        registry.register(ResourceLocation.parse("mmdlib:automation"), "17", AutomationNetwork::register);
        registry.register(ResourceLocation.parse("mmdlib:redstone"), "17", RedstoneNetwork::register);
        registry.register(ResourceLocation.parse("mmdlib:container_drawer"), "19",
                ContainerDrawerNetwork::register);
    }
}
