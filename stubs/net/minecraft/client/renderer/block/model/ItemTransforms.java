// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.ItemTransforms: only the members MMDLib calls, written from its callers.
package net.minecraft.client.renderer.block.model;

/** A model's per-display-context transforms; the stand-in's models carry none. */
public class ItemTransforms {
    public static final ItemTransforms NO_TRANSFORMS = new ItemTransforms();
}
