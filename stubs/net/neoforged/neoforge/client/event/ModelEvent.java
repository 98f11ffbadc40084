// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ModelEvent: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;

public abstract class ModelEvent extends Event implements IModBusEvent {
    protected ModelEvent() {}

    /** Lets baked models be replaced; getModels() is the live, mutable result. */
    public static class ModifyBakingResult extends ModelEvent {
        private final Map<ModelResourceLocation, BakedModel> models;

        public ModifyBakingResult(Map<ModelResourceLocation, BakedModel> models) {
            this.models = models;
        }

        public Map<ModelResourceLocation, BakedModel> getModels() {
            return models;
        }
    }

    /** Registers geometry loaders by id; getLoaders() reads them back. */
    public static class RegisterGeometryLoaders extends ModelEvent {
        private final Map<ResourceLocation, IGeometryLoader<?>> loaders = new HashMap<>();

        public void register(ResourceLocation key, IGeometryLoader<?> loader) {
            if (loaders.putIfAbsent(key, loader) != null)
                throw new IllegalStateException("Geometry loader already registered: " + key);
        }

        public Map<ResourceLocation, IGeometryLoader<?>> getLoaders() {
            return Map.copyOf(loaders);
        }
    }
}
