/*
 * Builds the voxel shapes of a machine from a list of boxes, each guarded by a visual condition,
 * and keeps a merged per-direction snapshot of the boxes whose conditions currently hold. The
 * constructor compiles every condition, pre-rotates every box into all six directions, subscribes
 * to the variables the conditions read and runs a first refresh. Each refresh re-tests every part
 * and, only when the selection differs from the previous one, rebuilds the per-direction union,
 * publishes it through a volatile map and runs the change callback. Readers call shape without any
 * locking.
 */
package zone.moddev.mc.lib.machine.neoforge;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import zone.moddev.mc.lib.machine.definition.MachineBehavior;
import zone.moddev.mc.lib.machine.definition.MachineFacing;
import zone.moddev.mc.lib.machine.presentation.VisualCondition;
import zone.moddev.mc.lib.machine.presentation.VisualVariables;

/** Caches machine visual shapes and republishes only when the set of active parts changes. */
public final class MachineShapeState {
    /**
     * A compiled condition paired with its box already rotated into each direction, so refresh
     * only merges shapes and never rotates.
     */
    private record Part(VisualCondition condition, Map<Direction, VoxelShape> shapes) {}

    private final VisualVariables variables;
    private final List<Part> parts;
    private final Runnable changed;
    /**
     * The parts chosen by the last refresh, compared against each new selection so an unchanged
     * selection neither rebuilds nor calls the callback.
     */
    private List<Part> active = List.of();
    /**
     * Volatile so a thread calling shape sees the complete map built by refresh; it stays empty
     * when no part is selected.
     */
    private volatile Map<Direction, VoxelShape> snapshot = Map.of();

    public MachineShapeState(List<MachineBehavior.Shape> shapes, VisualVariables variables) {
        // Uses a callback that does nothing, for callers that poll shape instead of reacting to
        // changes.
        this(shapes, variables, () -> {});
    }
    public MachineShapeState(List<MachineBehavior.Shape> shapes, VisualVariables variables, Runnable changed) {
        this.variables = variables;
        this.changed = changed;
        Map<String, Object> defaults = variables.defaults();
        this.parts = shapes.stream().map(shape -> new Part(VisualCondition.compile(shape.when(), defaults), rotate(shape))).toList();
        Set<String> referenced = parts.stream().flatMap(part -> part.condition().variables().stream()).collect(Collectors.toUnmodifiableSet());
        // Any change to a variable that some condition reads reruns the whole selection, not just
        // the affected parts.
        variables.subscribe(referenced, name -> refresh());
        // The callback can already run here, inside the constructor, if any part is selected by
        // the current values.
        refresh();
    }
    public void refresh() {
        // Each part is tested against a snapshot of only the variables its own condition
        // references.
        List<Part> selected = parts.stream().filter(part -> part.condition().test(variables.snapshot(part.condition().variables()))).toList();
        if (selected.equals(active)) return;
        EnumMap<Direction, VoxelShape> result = new EnumMap<>(Direction.class);
        // Boxes of several active parts for the same direction are unioned with Shapes.or, so two
        // selected parts give one combined NORTH shape.
        for (Part part : selected) part.shapes().forEach((facing, shape) -> result.merge(facing, shape, Shapes::or));
        active = selected;
        snapshot = Map.copyOf(result);
        changed.run();
    }

    /**
     * A direction with no active box falls back to a full block, which is what every direction
     * returns when no part is active.
     */
    public VoxelShape shape(Direction facing) { return snapshot.getOrDefault(facing, Shapes.block()); }

    private static Map<Direction, VoxelShape> rotate(MachineBehavior.Shape shape) {
        EnumMap<Direction, VoxelShape> result = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.values()) {
            // Box coordinates are in sixteenths of a block, so a coordinate of 4 becomes 0.25; min
            // and max below reorder the corners in case the mapping reverses an axis.
            Vec3 first = MachineFacing.point(direction, shape.x1() / 16.0, shape.y1() / 16.0, shape.z1() / 16.0);
            Vec3 second = MachineFacing.point(direction, shape.x2() / 16.0, shape.y2() / 16.0, shape.z2() / 16.0);
            result.put(direction, Shapes.box(Math.min(first.x, second.x), Math.min(first.y, second.y), Math.min(first.z, second.z),
                    Math.max(first.x, second.x), Math.max(first.y, second.y), Math.max(first.z, second.z)));
        }
        return Map.copyOf(result);
    }
}
