package zone.moddev.mc.lib.machine.recipe;

import javax.annotation.Nullable;

/**
 * The decision one recipe makes about one inventory: whether it matched and, if not, {@link Reason
 * why not}.
 *
 * @param reason the outcome of the test
 * @param group  the group the test stopped at, or {@code null} on {@link Reason#OK}
 * @param index  the ingredient index within {@code group} that failed, or {@code -1}
 */
public record MatchResult(Reason reason, @Nullable String group, int index) {
    /**
     * The single success result.
     */
    public static final MatchResult OK = new MatchResult(Reason.OK, null, -1);

    /**
     * Why a recipe did or did not match.
     */
    public enum Reason {
        /**
         * The recipe matched.
         */
        OK,
        /**
         * The inventory has no group of the name the recipe refers to.
         */
        NO_GROUP,
        /**
         * The group exists but holds a different kind of data than the ingredient needs.
         */
        WRONG_KIND,
        /**
         * The group's contents did not cover the ingredient's amount.
         */
        MISSING_INPUT,
        /**
         * Inputs are present but there is not enough room for the products.
         */
        NO_ROOM
    }

    /**
     * @return whether this result is a success
     */
    public boolean ok() {
        // Only the reason is compared, so any result with Reason.OK counts as a success, whatever
        // its group and index.
        return reason == Reason.OK;
    }
}
