// Stand-in for NeoForge's net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent: only the members MMDLib calls, written from its callers.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.Executor;

/** Posted after registration, on both sides. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
    public FMLCommonSetupEvent(Executor workQueue) {
        super(workQueue);
    }
}
