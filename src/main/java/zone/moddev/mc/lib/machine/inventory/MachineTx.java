/*
 * Transaction contract: commit, close, and track, which registers an undo snapshot under a key.
 */
package zone.moddev.mc.lib.machine.inventory;

import java.util.function.Supplier;

public interface MachineTx extends AutoCloseable {
    void commit();

    @Override
    void close();

    void track(Object key, Supplier<Runnable> undo);
}
