// Stand-in for NeoForge's net.neoforged.neoforge.common.conditions.WithConditions: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.common.conditions;

import java.util.List;

/** A value loaded only when all its conditions hold. */
public record WithConditions<A>(List<ICondition> conditions, A carrier) {
    public WithConditions {
        conditions = List.copyOf(conditions);
    }

    public WithConditions(A carrier) {
        this(List.of(), carrier);
    }
}
