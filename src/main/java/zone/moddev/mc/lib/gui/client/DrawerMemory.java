/*
 * Remembers, per screen edge, which drawer was open and its selection, and reopens it when a later
 * screen is built on the same connection. remembered is static and shared across instances. Each
 * instance copies it into restoring and retries those restores through restore() until they
 * succeed, user input cancels them, or the call limit is reached. capture() updates remembered
 * from the drawers' current state.
 */
package zone.moddev.mc.lib.gui.client;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;

import zone.moddev.mc.lib.gui.model.Edge;

final class DrawerMemory {
    private record Preference(String id, Drawer.Selection selection) {
    }

    private static WeakReference<Object> connection = new WeakReference<>(null);
    private static final Map<Edge, Preference> remembered = new EnumMap<>(Edge.class);
    private final Map<Edge, Preference> restoring = new EnumMap<>(Edge.class);
    private int ticks;

    DrawerMemory() {
        Object current = Minecraft.getInstance().getConnection();
        // Connections are compared by identity; a different or collected connection clears the
        // shared memory.
        if (connection.get() != current) {
            connection = new WeakReference<>(current);
            remembered.clear();
        }
        restoring.putAll(remembered);
    }

    static void disconnected() {
        connection.clear();
        remembered.clear();
    }

    void userInput() {
        restoring.clear();
    }

    void intent(Drawer drawer, boolean open, Drawer.Selection selection) {
        if (open) remembered.put(drawer.edge(), new Preference(drawer.id(), selection));
        else remembered.remove(drawer.edge());
    }

    void restore(List<Drawer> drawers) {
        // Restores are attempted for the first 100 calls only; the 101st call drops whatever is
        // still pending.
        if (++ticks > 100) {
            restoring.clear();
            return;
        }
        for (Edge edge : Edge.values()) {
            var preference = restoring.get(edge);
            if (preference != null) {
                var drawer = find(drawers, edge, preference.id());
                // A drawer that no longer exists is dropped, as is one whose restore reports
                // completion.
                if (drawer == null || drawer.restore(preference.selection())) restoring.remove(edge);
            }
        }
    }

    void capture(List<Drawer> drawers) {
        for (Edge edge : Edge.values()) {
            if (restoring.containsKey(edge) || drawers.stream().anyMatch(d -> d.edge() == edge && d.pending())) continue;
            Optional<Drawer> open = drawers.stream().filter(d -> d.edge() == edge && d.available() && d.open()).findFirst();
            if (open.isPresent()) {
                var drawer = open.get();
                remembered.put(edge, new Preference(drawer.id(), drawer.selection()));
            } else {
                var previous = remembered.get(edge);
                var drawer = previous == null ? null : find(drawers, edge, previous.id());
                // Drops the preference when nothing was remembered, or when the remembered drawer
                // is present and available yet closed; it is kept while that drawer is missing or
                // unavailable.
                if (previous == null || drawer != null && drawer.available()) remembered.remove(edge);
            }
        }
    }

    private Drawer find(List<Drawer> drawers, Edge edge, String id) {
        return drawers.stream().filter(d -> d.edge() == edge && d.id().equals(id)).findFirst().orElse(null);
    }
}
