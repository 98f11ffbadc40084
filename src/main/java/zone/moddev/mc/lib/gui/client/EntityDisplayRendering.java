/*
 * Renders a living entity at a fixed yaw into a pose stack, scaled so it fits a given width and
 * height box. A static flag stops a nested call while one render is already running.
 */
package zone.moddev.mc.lib.gui.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

public final class EntityDisplayRendering { 
    private static boolean rendering;

    private EntityDisplayRendering() {}

    public static void render(LivingEntity entity, PoseStack pose, MultiBufferSource buffers, int light,
        float partialTick, float width, float height, float yaw) {
        // A re-entrant call during rendering returns at once instead of recursing.
        if (rendering) return;
        var size = entity.getDimensions(entity.getPose());
        // The scale is never above 1, so the entity only shrinks; an entity 0.6 wide and 1.8 tall
        // in a 1 by 1 box gives min(1.67, 0.56) = 0.56.
        float scale = Math.min(1f, Math.min(width / size.width(), height / size.height()));
        entity.walkAnimation.setSpeed(0f); 
        entity.tickCount = (int) entity.level().getGameTime();
        entity.setYRot(yaw);
        // The previous rotations are set as well, so interpolation with partialTick does not blend
        // in an older angle.
        entity.yRotO = yaw;
        entity.yHeadRotO = yaw;
        entity.yHeadRot = yaw;
        entity.yBodyRotO = yaw;
        entity.yBodyRot = yaw;
        entity.setXRot(0f);
        entity.xRotO = 0f;
        rendering = true;
        pose.pushPose();
        try {
            pose.scale(scale, scale, scale);
            Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity)
                .render(entity, yaw, partialTick, pose, buffers, light);
        } finally {
            pose.popPose();
            rendering = false;
        } 
    }
}
