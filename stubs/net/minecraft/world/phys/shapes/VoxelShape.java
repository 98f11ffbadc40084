// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: only the members MMDLib calls, written from its callers.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;

import net.minecraft.world.phys.AABB;

/** A shape kept as the union of its boxes (block-local coordinates). */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() { return boxes.isEmpty(); }

    /**
     * Unmodifiable here; Minecraft returns a new mutable list.
     */
    public List<AABB> toAabbs() { return boxes; }

    /** The largest coordinate along {@code axis}, negative infinity when empty. */
    public double max(Direction.Axis axis) {
        return boxes.stream().mapToDouble(box -> switch (axis) {
            case X -> box.maxX;
            case Y -> box.maxY;
            case Z -> box.maxZ;
        }).max().orElse(Double.NEGATIVE_INFINITY);
    }
}
