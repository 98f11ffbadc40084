package zone.moddev.mc.lib.client.jei;

/**
 * Three regions side by side — ghosts, inputs, outputs — and the arrow between the last two. Each
 * region wraps after {@link #COLUMNS}, so a recipe with many slots does not draw one long strip.
 * <p>
 * Both the category size and the slot positions are derived here, so the arithmetic lives in one
 * place.
 */
record MachineRecipeLayout(int ghosts, int inputs, int outputs) {
    /**
     * Has to match MachineRecipeCategory.CELL.
     */
    static final int CELL = 18;
    static final int COLUMNS = 3;
    /**
     * Arrow width, with GAP pixels on each side.
     */
    static final int ARROW = 24;
    static final int GAP = 4;

    /**
     * Gap between the ghost and input regions that holds the ':' text.
     */
    static final int SEPARATOR = 12;

    /** Takes the largest count of each region, so every recipe of a type fits one layout. */
    MachineRecipeLayout merge(MachineRecipeLayout other) {
        return new MachineRecipeLayout(Math.max(ghosts, other.ghosts), Math.max(inputs, other.inputs), Math.max(outputs, other.outputs));
    }

    /** Columns a region of {@code count} slots uses, at most {@link #COLUMNS}. */
    static int columns(int count) {
        return Math.min(COLUMNS, count);
    }

    static int rows(int count) {
        // Rounded up; for example, 4 slots give 2 rows and 0 slots give 0.
        return Math.ceilDiv(count, COLUMNS);
    }

    int rows() {
        // At least one row, so a recipe with no slots still has height.
        return Math.max(1, Math.max(rows(ghosts), Math.max(rows(inputs), rows(outputs))));
    }

    /** A separator is needed only when both the ghost and the input side have slots. */
    boolean separator() {
        return ghosts > 0 && inputs > 0;
    }

    int inputX() {
        return columns(ghosts) * CELL + (separator() ? SEPARATOR : 0);
    }

    int arrowX() {
        return inputX() + columns(inputs) * CELL + GAP;
    }

    int outputX() {
        return arrowX() + ARROW + GAP;
    }

    int width() {
        // For example, 1 ghost, 2 inputs and 1 output give inputX 18 + 12 = 30, arrowX 30 + 36 + 4
        // = 70, outputX 70 + 28 = 98 and width 116.
        return outputX() + columns(outputs) * CELL;
    }

    /** Tank capacity for a fluid amount: rounded up to whole buckets, at least one bucket. */
    static long fluidCapacity(int millibuckets) {
        return Math.max(1000L, Math.ceilDiv(millibuckets, 1000L) * 1000L);
    }
}
