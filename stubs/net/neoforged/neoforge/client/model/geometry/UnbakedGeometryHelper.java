// Stand-in for NeoForge's net.neoforged.neoforge.client.model.geometry.UnbakedGeometryHelper: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.client.model.geometry;

import com.mojang.math.Transformation;

import org.joml.Vector3f;

import net.minecraft.client.resources.model.ModelState;

public final class UnbakedGeometryHelper {
    private UnbakedGeometryHelper() {}

    /** The model state with the root transform, taken about the block centre, applied before its rotation. */
    public static ModelState composeRootTransformIntoModelState(ModelState modelState, Transformation rootTransform) {
        // NeoForge instead uses origin -0.5 and rotation.compose(root); this stub uses +0.5 and
        // root.compose(rotation).
        Transformation rotation = rootTransform.applyOrigin(new Vector3f(0.5F, 0.5F, 0.5F)).compose(modelState.getRotation());
        boolean uvLocked = modelState.isUvLocked();
        return new ModelState() {
            @Override
            public Transformation getRotation() {
                return rotation;
            }

            @Override
            public boolean isUvLocked() {
                return uvLocked;
            }
        };
    }
}
