// Stand-in for NeoForge's net.neoforged.fml.event.lifecycle.ParallelDispatchEvent: a lifecycle event whose listeners may queue work.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/** Work queued by a listener runs on the executor the host gives (after the dispatch, on the main thread). */
public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final Executor workQueue;
    private final List<CompletableFuture<?>> queued = new ArrayList<>();

    protected ParallelDispatchEvent(Executor workQueue) {
        this.workQueue = workQueue;
    }

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        return track(CompletableFuture.runAsync(work, workQueue));
    }

    public <T> CompletableFuture<T> enqueueWork(Supplier<T> work) {
        return track(CompletableFuture.supplyAsync(work, workQueue));
    }

    /** The work listeners queued; the host waits for it and fails loading on its errors. */
    public List<CompletableFuture<?>> queuedWork() {
        return List.copyOf(queued);
    }

    private <T> CompletableFuture<T> track(CompletableFuture<T> future) {
        queued.add(future);
        return future;
    }
}
