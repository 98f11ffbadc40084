package zone.moddev.mc.lib.machine.inventory;

/**
 * An observed and consumable pool of energy.
 */
public non-sealed interface EnergyGroup extends SlotGroup {
    long stored();

    long capacity();

    long extract(long maximum, MachineTx tx);

    /**
     * Consume energy for a machine cycle, journaled in the given transaction so rollback restores it. The default
     * delegates to {@link #extract}.
     *
     * @param amount units to drain
     * @param tx     the journal receiving the mutation
     * @return the units actually drained
     */
    default long consume(long amount, MachineTx tx) {
        return extract(amount, tx);
    }

    // Defaults to the group itself, so each group counts as its own resource unless an
    // implementation returns a shared key.
    default Object statisticsResource() {
        return this;
    }

    // The change is made within the given transaction.
    long insert(long maximum, MachineTx tx);
}
