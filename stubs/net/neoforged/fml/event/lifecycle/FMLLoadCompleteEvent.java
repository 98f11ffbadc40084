// Stand-in for NeoForge's net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent: only the members MMDLib calls, written from its callers.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.Executor;

/** Posted last, when every mod has loaded. */
public class FMLLoadCompleteEvent extends ParallelDispatchEvent {
    public FMLLoadCompleteEvent(Executor workQueue) {
        super(workQueue);
    }
}
