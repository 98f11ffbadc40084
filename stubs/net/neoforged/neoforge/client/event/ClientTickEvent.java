// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientTickEvent: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {}

    public static class Pre extends ClientTickEvent {}

    public static class Post extends ClientTickEvent {}
}
