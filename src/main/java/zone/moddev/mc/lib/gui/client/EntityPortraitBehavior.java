/*
 * Behavior and renderer for a portrait element that shows a living entity rebuilt from a snapshot
 * kept in the element's state. The behavior owns a one-entry preview cache that creates detached
 * entities through EntityPreviewPolicies, using the policy registered for the element's variable
 * when one exists. render finds that behavior through the access capability and draws the entity
 * turned toward the mouse, or the element's empty text when there is no entity.
 */
package zone.moddev.mc.lib.gui.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.LivingEntity;

import zone.moddev.mc.lib.api.entity.EntityPreviewCache;
import zone.moddev.mc.lib.api.entity.EntitySnapshot;
import zone.moddev.mc.lib.gui.model.elements.EntityPortraitElement;

public final class EntityPortraitBehavior extends DefaultElementBehavior {
    private final EntityPreviewCache<LivingEntity> previews;

    public EntityPortraitBehavior(EntityPortraitElement element, ElementAccess access) {
        super(access);
        // The policy lookup sits inside the factory, so it runs each time the cache builds a new
        // entity.
        previews = new EntityPreviewCache<>(1,
            (snapshot, level) -> EntityPreviewPolicies.create(snapshot, level,
                access.service(EntityPreviewPolicies.class).flatMap(policies -> policies.policy(element.variable()))));
    }

    private LivingEntity preview(EntitySnapshot next) {
        return previews.get(Minecraft.getInstance().level, next);
    }

    /**
     * Clears the cached preview entity when the element is removed.
     */
    @Override public void removed() { previews.clear(); }

    public static void render(EntityPortraitElement element, ElementRenderers.Context c) { var bounds = c.bounds();
        c.graphics().fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), 0xFF30343C);
        // Without the behavior there is no entity, and the empty-text branch is taken.
        var behavior = c.access().capability(element, EntityPortraitBehavior.class).orElse(null);
        var entity = behavior == null ? null : behavior.preview(c.access().state().get(element, EntityPortraitElement.ENTITY));
        if (entity != null) {
            // Divides the shorter side by 1.5 times the larger bounding dimension, with a divisor
            // of at least 2; 40 by 40 bounds and a height of 1.8 give 40 / 2.7 = 14.
            int scale = Math.max(1, (int) (Math.min(bounds.width(), bounds.height()) /
                Math.max(2d, Math.max(entity.getBbHeight(), entity.getBbWidth()) * 1.5d)));
            InventoryScreen.renderEntityInInventoryFollowsMouse(c.graphics(),
                bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), scale, 0.05f, c.mouseX(), c.mouseY(), entity);
        } else { 
            element.emptyText().ifPresent(text -> c.graphics().drawCenteredString(
                c.access().font(), c.access().text(text), bounds.x() + bounds.width() / 2,
                bounds.y() + bounds.height() / 2, 0xFFD9B84E));
        }
    }
}
