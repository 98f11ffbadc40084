// Stand-in for Curios' top.theillusivec4.curios.api.SlotContext: only the members MMDLib calls, written from its callers.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

/** Which curio slot of which wearer: slot type id, wearer, index, whether cosmetic, whether rendered. */
public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {
}
