package zone.moddev.mc.lib.machine.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.BinaryOperator;

/**
 * The plan bookkeeping a reservable group shares: one typed pending value per entry that only evolves through
 * {@code plus} to reserve and {@code minus} to release, with {@code empty} as the resting state. No consumer can
 * mutate a plan except through these verbs.
 *
 * @param <P> the resource's plan value
 */

public final class ReservationPlans<P> {
    /**
     * legal receives the entry index and the proposed merged plan.
     */
    public ReservationPlans(final int size,
                            final P empty,
                            final BinaryOperator<P> plus,
                            final BinaryOperator<P> minus,

                            final BiPredicate<Integer, P> legal) {
        // Every entry starts as the same empty instance, which requires plans to be immutable. The
        // ArrayList wrapper lets add and set work.
        plans = new ArrayList<>(Collections.nCopies(size, empty));
        this.empty = empty;
        this.plus = plus;
        this.minus = minus;

        this.legal = legal;
    }

    private final List<P> plans;
    private final P empty;
    private final BinaryOperator<P> plus;
    private final BinaryOperator<P> minus;
    private final BiPredicate<Integer, P> legal;
    /**
     * Bumped by every add and set, even when the stored value is equal.
     */
    private long revision;

    /// Appends an entry with the empty plan.
    public void add() {
        plans.add(empty);
        revision++;
    }

    /// Bumped on every state change.
    public long revision() {
        return revision;
    }

    public P get(final int entry) {
        return plans.get(entry);
    }

    public void set(final int entry, final P plan) {
        plans.set(entry, plan);
        revision++;
    }

    /**
     * Fold a plan in, reporting legality in one step: the merged plan lands only when it can be merged and is legal.
     *
     * @return whether the plan was accepted; false leaves state untouched
     */
    public boolean reserve(final int entry, final P plan) {
        // A null result from plus means the two plans can't be combined.
        final var next = plus.apply(get(entry), plan);
        if (next == null || !legal.test(entry, next)) return false;
        set(entry, next);
        return true;
    }

    public void release(final int entry, final P plan) {
        set(entry, minus.apply(get(entry), plan));
    }

    // One undo snapshot per entry per transaction.
    private record Key(ReservationPlans<?> owner, int entry) {
    }

    private void track(final int entry, final MachineTx tx) {
        // Runs only the first time this entry is tracked in the transaction. Rollback therefore
        // returns the entry to its state before the transaction's first change.
        tx.track(new Key(this, entry), () -> {
            final var before = get(entry);
            return () -> set(entry, before);
        });
    }

    /// [#reserve] journaled: the tx rollback restores the pre-image.
    public boolean reserve(final int entry, final P plan, final MachineTx tx) {
        // Tracked even when the reserve is refused; rollback then writes the unchanged value back.
        track(entry, tx);
        return reserve(entry, plan);
    }

    /// Fold a previously released plan back in, journaled, without the legality check.
    ///
    /// @return false when the plans cannot be merged - state untouched
    public boolean restore(final int entry, final P plan, final MachineTx tx) {
        final var next = plus.apply(get(entry), plan);
        if (next == null) return false;
        // Tracked only after the merge succeeds. The legal predicate is not consulted.
        track(entry, tx);
        set(entry, next);
        return true;
    }

    /// [#release] journaled: the tx rollback restores the pre-image.
    public void release(final int entry, final P plan, final MachineTx tx) {
        track(entry, tx);
        release(entry, plan);
    }
}
