package zone.moddev.mc.lib.machine.definition;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import zone.moddev.mc.lib.gui.model.ProcessorVariable;
import zone.moddev.mc.lib.machine.feature.Processor;

/** The item display. */
public record ItemDisplay(ProcessorVariable variable, double x, double y, float width, float height) {

    /** Validates position and dimensions. */
    public ItemDisplay {
        // Finiteness is checked separately because NaN would slip past every range comparison. For
        // example, x = 0.5 and width = 1 pass, but width = 0 fails.
        if (variable == null || !Double.isFinite(x) || !Double.isFinite(y) || x < 0D || x > 1D ||
                y < 0D || y > 1D || !Float.isFinite(width) || !Float.isFinite(height) ||
                width <= 0F || width > 1F || height <= 0F || height > 1F)
            throw new IllegalArgumentException("Item display requires a position in 0..1 and dimensions in (0, 1]");
    }

    /**
     * Validates the display variable against the declared processors.
     *
     * @param processors the processors that describe the GUI variable.
     */
    public void validate(Map<String, Processor<?>> processors) {
        Object value = variable.defaultValue(processors);
        if (!(value instanceof ItemStack) && !(value instanceof String))
            throw new IllegalArgumentException("Item display requires a synchronized ItemStack or item-ID string variable");
        // An empty string is accepted as no item; any other string must parse as a resource
        // location.
        if (value instanceof String id && !id.isEmpty() && ResourceLocation.tryParse(id) == null)
            throw new IllegalArgumentException("Invalid default item display ID: " + id);
    }

    /** Returns the display offset on the front face, rotated to the given facing. */
    public Vec3 offset(Direction facing) {
        // x is mirrored before rotation, so x = 0.25 becomes 0.75, and the point sits 0.002 off
        // the face plane on z.
        return MachineFacing.point(facing, 1D - x, y, -0.002D);
    }
}
