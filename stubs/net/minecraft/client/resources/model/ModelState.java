// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelState: only the members MMDLib calls, written from its callers.
package net.minecraft.client.resources.model;

import com.mojang.math.Transformation;

public interface ModelState {
    default Transformation getRotation() {
        return Transformation.identity();
    }

    default boolean isUvLocked() {
        return false;
    }
}
