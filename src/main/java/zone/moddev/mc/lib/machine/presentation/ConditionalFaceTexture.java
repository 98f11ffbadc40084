package zone.moddev.mc.lib.machine.presentation;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.api.capabilities.RelativeFace;

/**
 * A face texture applied while its condition holds, with an optional emissive mask.
 */
public record ConditionalFaceTexture(String id, RelativeFace face, ResourceLocation texture, String when,
                                     ResourceLocation emissiveMask) {
    /**
     * Same texture rule without an emissive mask, which is left null.
     */
    public ConditionalFaceTexture(String id, RelativeFace face, ResourceLocation texture, String when) {
        this(id, face, texture, when, null);
    }
}
