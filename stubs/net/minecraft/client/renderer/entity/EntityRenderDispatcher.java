// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: only the members MMDLib calls, written from its callers.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Renderers by entity type; types without one get a renderer that draws nothing. */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final EntityRenderer<Entity> fallback = new EntityRenderer<>(new EntityRendererProvider.Context()) {
        @Override
        public ResourceLocation getTextureLocation(Entity entity) {
            return null;
        }
    };

    public <T extends Entity> void register(EntityType<? extends T> type, EntityRenderer<T> renderer) {
        renderers.put(type, renderer);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        EntityRenderer<?> renderer = renderers.get(entity.getType());
        // Unregistered types get a draw-nothing renderer here; Minecraft's returns null.
        return renderer == null ? fallback : (EntityRenderer<? super T>) renderer;
    }
}
