// Stand-in for NeoForge's net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.client.model.geometry;

import com.mojang.math.Transformation;

import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.Material;

/** What a geometry knows of the model file it was loaded from. */
public interface IGeometryBakingContext {
    Material getMaterial(String name);

    boolean isGui3d();

    boolean useBlockLight();

    boolean useAmbientOcclusion();

    ItemTransforms getTransforms();

    Transformation getRootTransform();
}
