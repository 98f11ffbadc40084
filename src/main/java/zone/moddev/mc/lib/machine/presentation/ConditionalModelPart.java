package zone.moddev.mc.lib.machine.presentation;

import net.minecraft.resources.ResourceLocation;

/**
 * A model part shown while its condition holds, with an optional face overlay.
 */
public record ConditionalModelPart(String id, ResourceLocation model, String when, FaceOverlay overlay) {
    /**
     * Same part without a face overlay, which is left null.
     */
    public ConditionalModelPart(String id, ResourceLocation model, String when) {
        this(id, model, when, null);
    }
}
