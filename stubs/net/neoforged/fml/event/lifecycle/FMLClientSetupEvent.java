// Stand-in for NeoForge's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: only the members MMDLib calls, written from its callers.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.Executor;

/** Posted after common setup, on the client only. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent(Executor workQueue) {
        super(workQueue);
    }
}
