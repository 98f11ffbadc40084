// Stand-in for Curios' top.theillusivec4.curios.api.type.capability.ICurio: only the members MMDLib calls, written from its callers.
package top.theillusivec4.curios.api.type.capability;

import top.theillusivec4.curios.api.SlotContext;

/** Curio behaviour of one stack. */
public interface ICurio {
    default void onEquipFromUse(SlotContext context) {
    }
}
