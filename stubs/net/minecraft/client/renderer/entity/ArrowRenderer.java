// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ArrowRenderer: only the members MMDLib calls, written from its callers.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.projectile.AbstractArrow;

/**
 * Draws no arrow, unlike Minecraft's.
 */
public abstract class ArrowRenderer<T extends AbstractArrow> extends EntityRenderer<T> {
    public ArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
