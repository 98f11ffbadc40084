/*
 * Marks an item model, and every model that its overrides or display transforms yield, as
 * custom-rendered, while geometry keeps the wrapped baked model reachable. All wrappers built from
 * one root share an identity-keyed map, so each underlying model gets one wrapper, which is then
 * reused.
 */
package zone.moddev.mc.lib.machine.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

/** Wraps an item model, and every model resolved or transformed from it, as a custom-rendered model. */
public final class EntityDisplayItemModel extends BakedModelWrapper<BakedModel> {
    /**
     * Shared by the whole family of wrappers; keys compare by identity, not equals.
     */
    private final Map<BakedModel, EntityDisplayItemModel> models;
    private final ItemOverrides overrides;

    public EntityDisplayItemModel(BakedModel original) {
        this(original, new IdentityHashMap<>());
    }

    private EntityDisplayItemModel(BakedModel original, Map<BakedModel, EntityDisplayItemModel> models) {
        super(original);
        this.models = models;
        // The wrapper registers itself before its overrides exist, so wrap never builds a second
        // wrapper for this model.
        models.put(original, this);
        overrides = new ItemOverrides() {
            @Override
            public BakedModel resolve(BakedModel model, ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
                // Resolution always starts from original, not from the model argument; a null
                // result falls back to original, so callers always get a wrapper.
                BakedModel resolved = original.getOverrides().resolve(original, stack, level, entity, seed);
                return wrap(resolved == null ? original : resolved);
            }
        };
    }

    private EntityDisplayItemModel wrap(BakedModel model) {
        EntityDisplayItemModel wrapped = models.get(model);
        return wrapped == null ? new EntityDisplayItemModel(model, models) : wrapped;
    }

    public BakedModel geometry() {
        return originalModel;
    }

    @Override
    public boolean isCustomRenderer() {
        // true sends item rendering to a custom renderer instead of drawing these quads directly;
        // geometry gives that renderer the real model.
        return true;
    }

    @Override
    public ItemOverrides getOverrides() {
        return overrides;
    }

    @Override
    public BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean leftHand) {
        // The transformed model is wrapped as well, so display transforms cannot drop the
        // custom-render flag.
        return wrap(originalModel.applyTransform(context, pose, leftHand));
    }
}
