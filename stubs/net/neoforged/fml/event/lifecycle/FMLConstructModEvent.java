// Stand-in for NeoForge's net.neoforged.fml.event.lifecycle.FMLConstructModEvent: only the members MMDLib calls, written from its callers.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.Executor;

/** Posted once the mod's entry class has been constructed. */
public class FMLConstructModEvent extends ParallelDispatchEvent {
    public FMLConstructModEvent(Executor workQueue) {
        super(workQueue);
    }
}
