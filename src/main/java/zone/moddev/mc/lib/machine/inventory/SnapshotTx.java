/*
 * Keeps at most one undo action per key. The supplier runs only on the first track of that key, so
 * the action restores the state from before the transaction. close without commit runs the actions
 * newest first; commit discards them. commit and track throw once the transaction is no longer
 * open, and repeated close calls do nothing.
 */
package zone.moddev.mc.lib.machine.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class SnapshotTx implements MachineTx {
    private final Map<Object, Runnable> undo = new LinkedHashMap<>();
    private boolean open = true;
    private boolean committed;

    public void commit() {
        checkOpen();
        committed = true;
        open = false;
        undo.clear();
    }

    public void close() {
        if (!open) return;
        open = false;
        if (committed) return;

        final var steps = new ArrayList<>(undo.values());
        undo.clear();
        for (int i = steps.size() - 1; i >= 0; i--) steps.get(i).run();
    }

    public void track(final Object key, final Supplier<Runnable> snapshot) {
        checkOpen();
        if (!undo.containsKey(key)) undo.put(key, snapshot.get());
    }

    private void checkOpen() {
        if (!open)
            throw new IllegalStateException(committed ? "Machine transaction already committed" : "Machine transaction closed");
    }
}
