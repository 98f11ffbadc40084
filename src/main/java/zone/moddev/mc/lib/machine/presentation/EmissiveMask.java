/*
 * Converts a per-pixel mask into axis-aligned rectangles, each marked emissive or not, that
 * together cover every pixel. `read` scans row by row and splits each row into maximal runs of
 * equal lit state, where a nonzero pixel counts as lit. A rectangle keeps growing downward while
 * the next row has a run with the same start, end and state, and it is closed otherwise.
 * Dimensions are limited to 1..256 and the result to 4096 regions.
 */
package zone.moddev.mc.lib.machine.presentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntBinaryOperator;

/** A bounded set of rectangular emissive and non-emissive regions produced from mask pixels. */
public final class EmissiveMask {
    private final int width;
    private final int height;
    private final List<Region> regions;

    /**
     * The bounds x1 and y1 are exclusive: the region covers columns x0 to x1-1 and rows y0 to
     * y1-1.
     */
    public record Region(int x0, int y0, int x1, int y1, boolean emissive) {}

    /**
     * Record equality on start, end and state lets a run in one row find an identical run in the
     * row above through a map lookup.
     */
    private record Run(int x0, int x1, boolean emissive) {}

    private EmissiveMask(int width, int height, List<Region> regions) {
        this.width = width;
        this.height = height;
        this.regions = List.copyOf(regions);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public List<Region> regions() {
        return regions;
    }

    /**
     * Reads the mask pixels. Equal horizontal runs are coalesced vertically, so common shapes remain a handful
     * of rectangles instead of one rectangle per pixel.
     */
    public static EmissiveMask read(int width, int height, IntBinaryOperator pixel) {
        if (width < 1 || height < 1 || width > 256 || height > 256) {
            throw new IllegalArgumentException("Emissive mask dimensions must be 1..256 pixels");
        }
        var result = new ArrayList<Region>();
        // Maps each run of the row above to its still-open region; it is empty before the first
        // row.
        Map<Run, Region> previous = Map.of();
        for (int y = 0; y < height; y++) {
            var current = new HashMap<Run, Region>();
            for (int x = 0; x < width; ) {
                int start = x;
                boolean lit = pixel.applyAsInt(x++, y) != 0;
                while (x < width && (pixel.applyAsInt(x, y) != 0) == lit) x++;
                var run = new Run(start, x, lit);
                var above = previous.get(run);
                // The region keeps the top row of an identical run above. For example, a lit run
                // [2,5) in rows 0 and 1 becomes the region (2, 0, 5, 2).
                current.put(run, new Region(start, above == null ? y : above.y0(), x, y + 1, lit));
            }
            // A region from the row above whose run did not reappear is finished and moves to the
            // result.
            for (var entry : previous.entrySet()) {
                if (!current.containsKey(entry.getKey())) result.add(entry.getValue());
            }
            // The limit counts both finished regions and regions still open in this row.
            if (result.size() + current.size() > 4096) {
                throw new IllegalArgumentException("Emissive mask exceeds 4096 regions; simplify the mask");
            }
            previous = current;
        }
        // Regions still open after the last row are finished here.
        result.addAll(previous.values());
        return new EmissiveMask(width, height, result);
    }
}
