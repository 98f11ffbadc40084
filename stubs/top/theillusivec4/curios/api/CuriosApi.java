// Stand-in for Curios' top.theillusivec4.curios.api.CuriosApi: only the members MMDLib calls, written from its callers.
package top.theillusivec4.curios.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.type.ISlotType;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/** Curios lookups, answering from the slot types, inventories and curio items a host has set. */
public final class CuriosApi {
    private static final Map<String, ISlotType> SLOTS = new HashMap<>();
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();
    private static final Map<Item, Function<ItemStack, ICurio>> CURIOS = new HashMap<>();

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

    public static synchronized void registerCurio(Item item, Function<ItemStack, ICurio> curio) {
        CURIOS.put(item, curio);
    }

    public static synchronized Optional<ISlotType> getSlot(String identifier, Level level) {
        return Optional.ofNullable(SLOTS.get(identifier));
    }

    public static synchronized Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return Optional.ofNullable(INVENTORIES.get(entity));
    }

    public static synchronized Optional<ICurio> getCurio(ItemStack stack) {
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        Function<ItemStack, ICurio> curio = CURIOS.get(stack.getItem());
        return curio == null ? Optional.empty() : Optional.ofNullable(curio.apply(stack));
    }
}
