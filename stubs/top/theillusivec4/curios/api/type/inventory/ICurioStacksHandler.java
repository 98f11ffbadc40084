// Stand-in for Curios' top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler: only the members MMDLib calls, written from its callers.
package top.theillusivec4.curios.api.type.inventory;

import java.util.List;

import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** The stacks of one slot type a wearer has. */
public interface ICurioStacksHandler {
    IItemHandlerModifiable getStacks();

    IItemHandlerModifiable getCosmeticStacks();

    boolean hasCosmetic();

    boolean isVisible();

    /** Per slot index, whether the worn item renders. */
    List<Boolean> getRenders();
}
