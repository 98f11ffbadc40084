/*
 * Defines how a container screen places its slot grid, which click gestures it honours and how
 * drawer pages must be sized and aligned, plus two ready-made policies. Layout and Settings check
 * their values in their compact constructors, so any Settings a policy holds has passed both
 * checks.
 */
package zone.moddev.mc.lib.gui.runtime;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.network.chat.Component;

import zone.moddev.mc.lib.gui.layout.Rect;

public class ContainerPolicy {
    public enum Gesture {

        /**
         * Each gesture carries the integer request kind that allowsRequest matches against.
         */
        PICKUP(3), QUICK_TAKE(4), QUICK_STORE(5), DISTRIBUTE(7), COLLECT(8), SWAP(9);

        private final int requestKind;

        Gesture(int requestKind) {
            this.requestKind = requestKind;
        }
    }
    public record Layout(int width, int columns, int maxRows, int cellX, int cellY, int strideX, int strideY, int cellSize, int footer) {
        public Layout {
            // The last term keeps the rightmost cell inside the width: for STORAGE, 6 + 5 * 18 +
            // 18 = 114, which fits in 120. The long casts stop the products from overflowing int.
            if (width < 32 || width > 512 || columns < 1 || columns > 54 || maxRows < 1 || (long) maxRows * columns > 54L || cellX < 0 || cellY < 18 || cellY > 512 || strideX < 1 || strideX > 512 || strideY < 1 || strideY > 512 || cellSize < 4 || cellSize > 64 || cellSize > strideX || cellSize > strideY || footer < 18 || footer > 512 || cellX + (long) (columns - 1) * strideX + cellSize > width) {
                throw new IllegalArgumentException("Invalid container layout");
            }
        }

        public Rect cell(int index) {
            // Cells fill row by row: in STORAGE, index 7 is column 1, row 1, giving (24, 40) at 18
            // by 18. The index is not checked against maxRows.
            return new Rect(cellX + index % columns * strideX, cellY + index / columns * strideY, cellSize, cellSize);
        }
    }

    public record Settings(Layout layout, int initialPageSize, int pageAlignment, Set<Gesture> gestures, boolean protectSource) {
        public Settings {
            Objects.requireNonNull(layout);
            // Copying means later changes to the caller's set do not reach the policy, and
            // Set.copyOf rejects null elements.
            gestures = Set.copyOf(gestures);
            // The page size must fit the grid, and both it and the column count must be multiples
            // of the alignment, as with EQUIPMENT's 20 and 2 at alignment 2.
            if (pageAlignment < 1 || pageAlignment > 54 || initialPageSize < 1 || initialPageSize > 54 || initialPageSize > layout.columns() * layout.maxRows() || initialPageSize % pageAlignment != 0 || layout.columns() % pageAlignment != 0) {
                throw new IllegalArgumentException("Invalid container page policy");
            }
        }

        public boolean allows(Gesture gesture) {
            return gestures.contains(gesture);
        }

        public boolean allowsRequest(int kind) {
            for (Gesture gesture : Gesture.values()) if (gesture.requestKind == kind) return allows(gesture);
            // Kinds tied to no gesture are allowed; under EQUIPMENT, kind 7 maps to DISTRIBUTE and
            // is refused.
            return true;
        }

        public boolean acceptsPage(int offset, int size) {
            return offset >= 0 && offset % pageAlignment == 0 && size >= 1 && size <= 54 && size <= layout.columns() * layout.maxRows() && size % pageAlignment == 0;
        }
    }

    public static final ContainerPolicy STORAGE = new ContainerPolicy(new Settings(new Layout(120, 6, 9, 6, 22, 18, 18, 18, 22), 27, 1, EnumSet.allOf(Gesture.class), true));
    public static final ContainerPolicy EQUIPMENT = new ContainerPolicy(new Settings(new Layout(120, 2, 27, 76, 34, 20, 22, 18, 22), 20, 2, EnumSet.of(Gesture.PICKUP, Gesture.QUICK_TAKE, Gesture.QUICK_STORE), false));
    private final Settings settings;

    /**
     * Uses the settings passed in, not this policy's own.
     */
    public List<Component> instructions(Settings settings) {
        return defaultInstructions(settings);
    }

    public static List<Component> defaultInstructions(Settings settings) {
        ArrayList<Component> rows = new ArrayList<>();
        if (settings.allows(Gesture.DISTRIBUTE)) rows.add(Component.translatable("screen.mmdlib.container.distribute"));
        if (settings.allows(Gesture.COLLECT)) rows.add(Component.translatable("screen.mmdlib.container.collect"));
        if (settings.allows(Gesture.SWAP)) rows.add(Component.translatable("screen.mmdlib.container.swap"));
        return List.copyOf(rows);
    }

    public ContainerPolicy() {
        this(STORAGE.settings());
    }

    public ContainerPolicy(Settings settings) {
        this.settings = Objects.requireNonNull(settings);
    }

    public Settings settings() {
        return settings;
    }
}
