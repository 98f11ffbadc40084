/*
 * Describes where and how an entity snapshot is drawn on a machine: an offset within ±16 on each
 * axis, a positive size up to 16, yaw angles within ±360, and whether it targets a block, an item
 * or both. The compact constructor rejects bad numbers when the record is built. validate later
 * checks the variable against the processor map. offset turns the stored point for a given facing
 * through MachineFacing.point.
 */
package zone.moddev.mc.lib.machine.definition;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import zone.moddev.mc.lib.api.entity.EntitySnapshot;
import zone.moddev.mc.lib.gui.model.ProcessorVariable;
import zone.moddev.mc.lib.machine.feature.PortableVariable;
import zone.moddev.mc.lib.machine.feature.Processor;

/** The entity display. */
public record EntityDisplay(
        ProcessorVariable variable,
        double x, double y, double z,
        float width, float height, float yaw, float itemYaw, boolean block, boolean item,
        ResourceLocation itemProperty) {
    /**
     * Limit on the absolute value of each of x, y and z, so x = -16 passes while 16.5 fails.
     */
    private static final double MAX_OFFSET = 16D;
    /**
     * Upper limit for width and height; both must also be strictly above zero.
     */
    private static final float MAX_SIZE = 16F;

    /** Validates bounds, rotation and display targets. */
    public EntityDisplay {
        // NaN is tested explicitly because Math.abs(NaN) > 16 is false and would slip past the
        // range checks. At least one of block or item must be true, and itemProperty may be
        // non-null only when item is true.
        if (variable == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) ||
                Math.abs(x) > MAX_OFFSET || Math.abs(y) > MAX_OFFSET || Math.abs(z) > MAX_OFFSET ||
                !Float.isFinite(width) || !Float.isFinite(height) || width <= 0F || height <= 0F ||
                width > MAX_SIZE || height > MAX_SIZE || !Float.isFinite(yaw) || !Float.isFinite(itemYaw) ||
                Math.abs(yaw) > 360F || Math.abs(itemYaw) > 360F ||
                !block && !item || !item && itemProperty != null)
            throw new IllegalArgumentException("Invalid entity display bounds or targets");
    }

    /**
     * Validates the display variable against the declared processors.
     *
     * @param processors the processors that describe the GUI variable.
     */
    public void validate(Map<String, Processor<?>> processors) {
        // The variable's default value, resolved through the processors, decides the type; null
        // also fails, since instanceof is false for null.
        if (!(variable.defaultValue(processors) instanceof EntitySnapshot))
            throw new IllegalArgumentException("Entity display requires a synchronized EntitySnapshot variable");
        // Item targets also need a portable declaration of the same variable.
        if (item) {
            // Looks up the variable's processor by name and asks it for a portable declaration
            // under the variable's own name; an empty result fails.
            PortableVariable<?> reference = processors.get(variable.processor())
                    .portableVariable(variable.name()).orElseThrow(() ->
                            new IllegalArgumentException("Item entity display requires a PortableVariable declaration"));
            // The portable declaration must name the same processor as the display variable.
            if (!reference.processor().equals(variable.processor()))
                throw new IllegalArgumentException("Portable variable processor does not match entity display");
        }
    }

    /** Returns the display offset rotated to the given facing. */
    public Vec3 offset(Direction facing) {
        // The raw x, y, z are passed unchanged; all rotation for the facing happens in
        // MachineFacing.point.
        return MachineFacing.point(facing, x, y, z);
    }
}
