/*
 * Feeds the output of a material factory, and the callbacks of its event extensions, into
 * NeoForge's RegisterEvent by attaching one consumer per registry key. The event runs each
 * consumer only when its registry is being filled. publishStandalone covers items, blocks, block
 * entities and an optional fluid. publishDefinitions also registers the material itself and its
 * entities.
 */
package zone.moddev.mc.lib.api;

import net.neoforged.neoforge.registries.RegisterEvent;

import zone.moddev.mc.lib.common.factories.MaterialFactory;
import zone.moddev.mc.lib.util.Registries;

/**
 * Registration helpers that publish material factory output into the game registries.
 */
public final class MaterialRegistration {
    private MaterialRegistration() {
    }

    /**
     * Publishes every callback from the extensions' events into the event callback registry.
     */
    public static void publishCallbacks(RegisterEvent event, MaterialExtensions extensions) {
        event.register(Registries.EVENT_CALLBACK_KEY,
                helper -> extensions.events().callbacks().forEach(helper::register));
    }

    /**
     * Unlike publishDefinitions, this leaves out the material and entity registries, so the
     * material itself is not registered here.
     */
    public static void publishStandalone(RegisterEvent event, MaterialFactory.Result result) {
        event.register(Registries.ITEMS_KEY,
                helper -> result.content().itemDefinitions().forEach(helper::register));
        event.register(Registries.BLOCKS_KEY,
                helper -> result.content().blockDefinitions().forEach(helper::register));
        event.register(Registries.BLOCK_ENTITIES_KEY,
                helper -> result.content().blockEntityDefinitions().forEach(helper::register));
        event.register(Registries.FLUIDS_KEY, helper -> {
            var fluid = result.content().fluid();
            // The fluid is optional, so a result without one adds nothing to the fluid registry.
            if (fluid != null) {
                helper.register(fluid.name(), fluid);
            }
        });
    }

    public static void publishDefinitions(RegisterEvent event, MaterialFactory.Result result) {
        var material = result.material();
        var content = result.content();
        // The material must have a name by the time the material registry fires; an unnamed
        // material makes orElseThrow throw inside that callback.
        event.register(Registries.MATERIALS_KEY,
                helper -> helper.register(material.name().orElseThrow(), material));
        event.register(Registries.ITEMS_KEY,
                helper -> content.itemDefinitions().forEach(helper::register));
        event.register(Registries.BLOCKS_KEY,
                helper -> content.blockDefinitions().forEach(helper::register));
        // Each entity is registered under its own name, so the map keys play no part in
        // registration.
        event.register(Registries.ENTITIES_KEY,
                helper -> content.entities().values().forEach(entity ->
                        helper.register(entity.name(), entity)));
        event.register(Registries.BLOCK_ENTITIES_KEY,
                helper -> content.blockEntityDefinitions().forEach(helper::register));
        event.register(Registries.FLUIDS_KEY, helper -> {
            if (content.fluid() != null) {
                helper.register(content.fluid().name(), content.fluid());
            }
        });
    }
}
