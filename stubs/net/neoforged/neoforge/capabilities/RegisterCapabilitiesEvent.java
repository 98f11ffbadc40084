// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Registers capability providers; they are stored on the capability objects and answer its lookups. */
public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    /**
     * NeoForge also offers registerBlock, for providers keyed by block rather than by block entity
     * type; this stub has no such method.
     */
    @SuppressWarnings("unchecked")
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability, BlockEntityType<BE> type,
                                                                  ICapabilityProvider<? super BE, C, T> provider) {
        capability.addBlockEntity(type, (entity, context) -> ((ICapabilityProvider<BlockEntity, C, T>) provider).getCapability(entity, context));
    }

    @SuppressWarnings("unchecked")
    public <T, C, E extends Entity> void registerEntity(EntityCapability<T, C> capability, EntityType<E> type,
                                                       ICapabilityProvider<? super E, C, T> provider) {
        capability.add(type, (entity, context) -> ((ICapabilityProvider<Entity, C, T>) provider).getCapability(entity, context));
    }

    public <T, C> void registerItem(ItemCapability<T, C> capability, ICapabilityProvider<ItemStack, C, T> provider, ItemLike... items) {
        if (items.length == 0) throw new IllegalArgumentException("No items given for " + capability.name());
        for (ItemLike item : items) capability.add(item.asItem(), provider);
    }
}
