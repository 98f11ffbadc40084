/*
 * Declares MMDLib's seven definition registries and creates them. Each key field names a registry
 * in the MMDLib.MODID namespace, made by key() from a short path. register turns every key into a
 * registry through create, which passes a default RegistryBuilder for that key to the
 * NewRegistryEvent. A key added as a field without a matching create call in register is not
 * created here, so the two lists must be kept in step. BLOCK_ENTITY_FACTORIES is one shared
 * instance held next to the keys.
 */
package zone.moddev.mc.lib.util;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NewRegistryEvent;
import net.neoforged.neoforge.registries.RegistryBuilder;

import zone.moddev.mc.lib.MMDLib;
import zone.moddev.mc.lib.common.factories.BlockEntityFactories;
import zone.moddev.mc.lib.common.types.MMDBlock;
import zone.moddev.mc.lib.common.types.MMDBlockEntity;
import zone.moddev.mc.lib.common.types.MMDEntity;
import zone.moddev.mc.lib.common.types.MMDFluid;
import zone.moddev.mc.lib.common.types.MMDItem;
import zone.moddev.mc.lib.common.types.MMDLibEventCallback;
import zone.moddev.mc.lib.common.types.MMDMaterial;

/** MMDLib's definition registries, filled by MaterialRegistration on RegisterEvent. */
public final class Registries {
    public static final ResourceKey<Registry<MMDLibEventCallback<?>>> EVENT_CALLBACK_KEY = key("event_callbacks");
    public static final ResourceKey<Registry<MMDMaterial>> MATERIALS_KEY = key("materials");
    public static final ResourceKey<Registry<MMDItem>> ITEMS_KEY = key("items");
    public static final ResourceKey<Registry<MMDBlock>> BLOCKS_KEY = key("blocks");
    public static final ResourceKey<Registry<MMDEntity>> ENTITIES_KEY = key("entities");
    public static final ResourceKey<Registry<MMDBlockEntity>> BLOCK_ENTITIES_KEY = key("block_entities");
    public static final ResourceKey<Registry<MMDFluid>> FLUIDS_KEY = key("fluids");

    /** The block-entity factories that material and standalone blocks name; mods register theirs here. */
    public static final BlockEntityFactories BLOCK_ENTITY_FACTORIES = new BlockEntityFactories();

    private Registries() {
    }

    /**
     * Creates the registries in field order, one create call per key field, so all seven keys
     * above become registries during this single event.
     */
    public static void register(NewRegistryEvent event) {
        create(event, EVENT_CALLBACK_KEY);
        create(event, MATERIALS_KEY);
        create(event, ITEMS_KEY);
        create(event, BLOCKS_KEY);
        create(event, ENTITIES_KEY);
        create(event, BLOCK_ENTITIES_KEY);
        create(event, FLUIDS_KEY);
    }

    /**
     * T ties the builder to the key's element type, so the builder is typed for the same
     * definitions the key names.
     */
    private static <T> void create(NewRegistryEvent event, ResourceKey<Registry<T>> key) {
        event.create(new RegistryBuilder<>(key));
    }

    /**
     * For example, key("items") yields a registry key at MODID:items; T is fixed only by the
     * field's declared type, which this call does not check.
     */
    private static <T> ResourceKey<Registry<T>> key(String name) {
        return ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath(MMDLib.MODID, name));
    }
}
