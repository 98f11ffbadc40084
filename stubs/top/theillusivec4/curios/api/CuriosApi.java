// Stand-in for Curios' top.theillusivec4.curios.api.CuriosApi: only the members MMDLib calls, written from its callers.
package top.theillusivec4.curios.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.type.ISlotType;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/** Curios lookups, answering from the slot types and inventories a host has set. */
public final class CuriosApi {
    private static final Map<String, ISlotType> SLOTS = new HashMap<>();
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {
    }

    public static synchronized void registerSlot(ISlotType type) {
        SLOTS.put(type.getIdentifier(), type);
    }

    public static synchronized void setCuriosInventory(LivingEntity entity, ICuriosItemHandler inventory) {
        if (inventory == null) {
            INVENTORIES.remove(entity);
        } else {
            INVENTORIES.put(entity, inventory);
        }
    }

    public static synchronized Optional<ISlotType> getSlot(String identifier, Level level) {
        return Optional.ofNullable(SLOTS.get(identifier));
    }

    public static synchronized Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return Optional.ofNullable(INVENTORIES.get(entity));
    }

    /** No item here registers curio behaviour, so no stack has any. */
    public static Optional<ICurio> getCurio(ItemStack stack) {
        return Optional.empty();
    }
}
