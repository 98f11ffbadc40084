/*
 * On the client, registers the dynamic fluid container color handler for the fluid bottle item
 * during the mod bus's item color registration event.
 */
package zone.moddev.mc.lib.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.model.DynamicFluidContainerModel;

import zone.moddev.mc.lib.common.fluid.FluidBottles;

@EventBusSubscriber(modid = "mmdlib", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class FluidBottleClient {
  private FluidBottleClient() {}

  @SubscribeEvent
  public static void colors(RegisterColorHandlersEvent.Item event) {
    event.register(new DynamicFluidContainerModel.Colors(), FluidBottles.BOTTLE.get());
  }
}
