// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: only the members MMDLib calls, written from its callers.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The game's sound events, registered in {@link BuiltInRegistries#SOUND_EVENT}. */
public final class SoundEvents {
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_IRON = register("item.armor.equip_iron");
    public static final SoundEvent GRAVEL_BREAK = register("block.gravel.break").value();

    private SoundEvents() {
    }

    private static Holder.Reference<SoundEvent> register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return BuiltInRegistries.SOUND_EVENT.register(ResourceKey.create(Registries.SOUND_EVENT, id),
                SoundEvent.createVariableRangeEvent(id));
    }
}
