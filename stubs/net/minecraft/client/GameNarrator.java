// Stand-in for Minecraft's net.minecraft.client.GameNarrator: only the members MMDLib calls, written from its callers.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Keeps what was said, in order, instead of speaking it. */
public class GameNarrator {
    private final List<Component> spoken = new ArrayList<>();

    public void sayNow(Component message) {
        spoken.add(message);
    }

    public List<Component> spoken() {
        return List.copyOf(spoken);
    }
}
