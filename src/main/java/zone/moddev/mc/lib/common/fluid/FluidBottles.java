/*
 * Registers a single-stack bottle item and a persistent, network-synced data component that holds
 * its fluid. It then attaches an item fluid handler capability backed by that component, so tanks
 * and machines read and write the fluid stored on each stack. register must be given the mod bus,
 * because it hooks both deferred registers and the capability listener to that bus.
 */
package zone.moddev.mc.lib.common.fluid;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.fluids.capability.templates.FluidHandlerItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import zone.moddev.mc.lib.MMDLib;

/** A bottle holding a quarter bucket of any fluid; tanks and machines fill and empty it through its fluid handler. */
public final class FluidBottles {
    /**
     * 250 mB, a quarter of a 1000 mB bucket; each handler built for a bottle caps its content at
     * this amount.
     */
    public static final int CAPACITY = 250;
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, MMDLib.MODID);
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, MMDLib.MODID);
    public static final Supplier<DataComponentType<SimpleFluidContent>> CONTENT =
            COMPONENTS.registerComponentType("bottle_fluid", builder -> builder
                    .persistent(SimpleFluidContent.CODEC)
                    .networkSynchronized(SimpleFluidContent.STREAM_CODEC));
    public static final DeferredHolder<Item, Item> BOTTLE =
            ITEMS.register("fluid_bottle", () -> new Item(new Item.Properties().stacksTo(1)));

    private FluidBottles() {
    }

    public static void register(IEventBus bus) {
        COMPONENTS.register(bus);
        ITEMS.register(bus);
        // A handler is created per stack and per query, while the fluid itself lives in the
        // stack's CONTENT component and so survives saving and syncing. BOTTLE.get() is resolved
        // inside the listener, when the event fires after item registration.
        bus.addListener((RegisterCapabilitiesEvent event) -> event.registerItem(Capabilities.FluidHandler.ITEM,
                (stack, context) -> new FluidHandlerItemStack(CONTENT, stack, CAPACITY), BOTTLE.get()));
    }
}
