// Stand-in for NeoForge's net.neoforged.neoforge.data.event.GatherDataEvent: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.data.event;

import java.util.Collection;
import java.util.Set;

import net.minecraft.data.DataGenerator;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Asks mods to add their data providers to the generator. */
public class GatherDataEvent extends Event implements IModBusEvent {
    private final DataGenerator generator;
    private final Set<String> mods;
    private final boolean server;

    public GatherDataEvent(DataGenerator generator, Set<String> mods, boolean server) {
        this.generator = generator;
        this.mods = Set.copyOf(mods);
        this.server = server;
    }

    public DataGenerator getGenerator() { return generator; }
    public Collection<String> getMods() { return mods; }
    public boolean includeServer() { return server; }
}
