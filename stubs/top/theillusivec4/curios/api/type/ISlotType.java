// Stand-in for Curios' top.theillusivec4.curios.api.type.ISlotType: only the members MMDLib calls, written from its callers.
package top.theillusivec4.curios.api.type;

import net.minecraft.resources.ResourceLocation;

/** A kind of curio slot. */
public interface ISlotType {
    String getIdentifier();

    /** Sort order; lower comes first. */
    int getOrder();

    ResourceLocation getIcon();
}
