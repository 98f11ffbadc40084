// Stand-in for NeoForge's net.neoforged.neoforge.event.AddReloadListenerEvent: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.conditions.ICondition;

/** Collects extra server data reload listeners; they run after the vanilla ones, in order. */
public class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    private final ReloadableServerResources serverResources;

    public AddReloadListenerEvent(ReloadableServerResources serverResources) {
        this.serverResources = serverResources;
    }

    public void addListener(PreparableReloadListener listener) { listeners.add(listener); }

    public List<PreparableReloadListener> getListeners() { return List.copyOf(listeners); }

    public ReloadableServerResources getServerResources() { return serverResources; }

    public ICondition.IContext getConditionContext() { return serverResources.getConditionContext(); }
}
