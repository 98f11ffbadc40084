// Stand-in for NeoForge's net.neoforged.fml.ModLoader: only postEvent, which posts an event on each mod's bus (the launcher gives them).
package net.neoforged.fml;

import java.util.Collection;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class ModLoader {
    private static Collection<IEventBus> buses = List.of();

    private ModLoader() {
    }

    public static void setBuses(Collection<IEventBus> modBuses) {
        buses = modBuses;
    }

    public static <T extends Event & IModBusEvent> void postEvent(T event) {
        buses.forEach(bus -> bus.post(event));
    }
}
