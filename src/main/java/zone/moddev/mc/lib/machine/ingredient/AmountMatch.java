package zone.moddev.mc.lib.machine.ingredient;

/**
 * Which amounts count as filling a slot. {@link #EXACT} wants precisely the required amount;
 * {@link #AT_LEAST} accepts anything with enough in it; {@link #ANY_AMOUNT} treats the slot as a
 * presence check.
 */
public enum AmountMatch {
    EXACT,
    AT_LEAST,
    ANY_AMOUNT;

    /**
     * Whether {@code available} satisfies {@code required} under this mode.
     */
    public boolean test(long required, long available) {
        // Example with required 4 and available 6: EXACT fails, AT_LEAST passes, and ANY_AMOUNT
        // passes whatever the numbers are.
        return switch (this) {
            case EXACT -> available == required;
            case AT_LEAST -> available >= required;
            case ANY_AMOUNT -> true;
        };
    }
}
