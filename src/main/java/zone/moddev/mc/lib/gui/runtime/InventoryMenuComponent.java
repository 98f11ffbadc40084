/*
 * Adapts an InventoryElement.Session into the menu's component hooks: adding slots, mapping legacy
 * indices and addresses to menu slot numbers, ghost handling, quick-move destinations and synced
 * slot hints. During snapshot, hints come from the menu's native slots and go out through HINTS.
 * applied stores the received map, and hint reads it back by menu slot index. The session's change
 * callback marks the block entity changed only when not on the client.
 */
package zone.moddev.mc.lib.gui.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.api.capabilities.ItemInventories;
import zone.moddev.mc.lib.gui.layout.ScreenLayout;
import zone.moddev.mc.lib.gui.model.containers.InventoryElement;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;
import zone.moddev.mc.lib.gui.runtime.component.ComponentSnapshot;
import zone.moddev.mc.lib.gui.runtime.component.ComponentStateView;
import zone.moddev.mc.lib.gui.runtime.component.ComponentSync;
import zone.moddev.mc.lib.gui.runtime.component.InventoryAccess;
import zone.moddev.mc.lib.gui.runtime.component.MenuComponentRegistry;
import zone.moddev.mc.lib.gui.runtime.component.MenuSlotContributor;
import zone.moddev.mc.lib.gui.runtime.component.MenuSnapshot;
import zone.moddev.mc.lib.gui.runtime.slot.MenuSlots;

public final class InventoryMenuComponent implements MenuSlotContributor, MenuSnapshot, InventoryAccess {
    /**
     * The encoder writes the count and then the entries in ascending index order through a
     * TreeMap, so the same map always encodes to the same bytes; the trailing check allows at most
     * 32767 entries with keys in 0..32766.
     */
    public static final ComponentSync<Map<Integer, ItemStack>> HINTS =
        new ComponentSync<>(ResourceLocation.parse("mmdlib:slot_hints"), 2,
            StreamCodec.of(
                (RegistryFriendlyByteBuf buffer, Map<Integer, ItemStack> values) -> {
                    if (values.size() > Short.MAX_VALUE)
                        throw new IllegalArgumentException("Too many slot hints");
                    buffer.writeVarInt(values.size());
                    new TreeMap<>(values).forEach((index, stack) -> {
                        buffer.writeVarInt(index);
                        ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, stack);
                    });
                },
                (RegistryFriendlyByteBuf buffer) -> {
                    int count = buffer.readVarInt();
                    // The count is checked before reading any entries, so a bad count fails early.
                    if (count < 0 || count > Short.MAX_VALUE)
                        throw new IllegalArgumentException("Too many slot hints");
                    var result = new HashMap<Integer, ItemStack>();
                    for (int i = 0; i < count; i++) {
                        int index = buffer.readVarInt();
                        // A bad index fails before its stack is read, and a repeated index fails
                        // through putIfAbsent returning the earlier stack.
                        if (index < 0 || index >= Short.MAX_VALUE
                            || result.putIfAbsent(index,
                            ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer)) != null)
                            throw new IllegalArgumentException("Invalid slot hint index");
                    }
                    return Map.copyOf(result);
                }),
            65536, Map::of,
            values -> values.size() <= Short.MAX_VALUE
                && values.keySet().stream().allMatch(index -> index >= 0 && index < Short.MAX_VALUE));

    private final MenuComponentRegistry.Context context;
    private final InventoryElement.Session session;
    /**
     * Empty until the first applied call.
     */
    private Map<Integer, ItemStack> hints = Map.of();

    public InventoryMenuComponent(MenuComponentRegistry.Context context) {
        this.context = context;
        var menu = context.menu();
        session = new InventoryElement.Session(menu.bound.screen(), context.host(), menu.layout(),
            context.client(), menu::visible, menu::interacting,
            () -> {
                if (!context.client()) menu.blockEntity.setChanged();
            });
    }

    public InventoryElement.Session session() {
        return session;
    }

    @Override
    public int menuSlot(int index) {
        // The session first maps the legacy index to a local slot, then the slot gives its menu
        // index; -1 means no mapping.
        int local = session.legacyIndex(index);
        return local < 0 ? -1 : session.slots().get(local).index;
    }

    @Override
    public int menuSlot(ItemInventories.Address address) {
        int local = session.index(address);
        return local < 0 ? -1 : session.slots().get(local).index;
    }

    @Override
    public boolean ghost(SlotElement element, Player player, ItemStack stack) {
        return session.ghost(element, player, stack);
    }

    @Override
    public void addSlots(MenuSlots.Registrar slots, ScreenLayout layout) {
        for (int i = 0; i < session.slots().size(); i++) {
            var element = session.element(i);
            slots.add(session.slots().get(i), element,
                element == null ? MenuSlots.Role.MACHINE : element.role(),
                element == null ? "items" : session.inventory(element));
        }
    }

    @Override
    public void finishSlots(MenuSlots.Registrar slots, ScreenLayout layout) {
        // Player slots are added after all other slots, and each one's element is looked up by the
        // menu index it is about to receive.
        for (var slot : session.playerSlots(slots.nextIndex(),
            context.inventory(), layout)) {
            var element = session.element(slots.nextIndex());
            slots.add(slot, element, element.role(), session.inventory(element));
        }
    }

    @Override
    public void position(ScreenLayout layout) {
        session.position(layout);
    }

    @Override
    public java.util.List<Slot> destinations(ItemStack stack) {
        // The session returns local indices, which are turned into the matching Slot objects.
        return session.destinations(stack).stream().map(index -> session.slots().get(index)).toList();
    }

    @Override
    public void beforeBroadcast() {
        // Ghost slots are synchronized only on the server side.
        if (!context.client()) session.synchronizeGhosts();
    }

    @Override
    public void snapshot(ComponentSnapshot values) {
        values.put(HINTS, context.menu().nativeSlots().hints(context.host()));
    }

    @Override
    public ItemStack hint(SlotElement slot) {
        // A slot with no hint yields EMPTY, and the stack is copied so that callers cannot change
        // the stored hint.
        return hints.getOrDefault(context.menu().slotIndex(slot), ItemStack.EMPTY).copy();
    }

    @Override
    public void applied(ComponentStateView values) {
        // Replaces the whole hint map with the received one.
        hints = values.get(HINTS);
    }
}
