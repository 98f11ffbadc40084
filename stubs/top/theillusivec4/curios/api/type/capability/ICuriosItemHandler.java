// Stand-in for Curios' top.theillusivec4.curios.api.type.capability.ICuriosItemHandler: only the members MMDLib calls, written from its callers.
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** A wearer's curio inventory. */
public interface ICuriosItemHandler {
    /** The stacks handlers by slot type id. */
    Map<String, ICurioStacksHandler> getCurios();

    boolean isSlotActive(String identifier, int index);
}
