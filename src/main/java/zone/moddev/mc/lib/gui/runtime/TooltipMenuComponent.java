/*
 * Server-computed tooltips for menu elements, synced to the client by element index. The element
 * list is built once, depth first. It walks the menu's elements, each component's presentation
 * roots and native slot elements, skipping elements already seen by identity, and indexes records
 * each element's position. On the server, sample asks each element for its tooltip and keeps the
 * non-empty ones by index; snapshot stores them under ROWS. lines finds an element's index and
 * reads its rows from the synced map, so it relies on both sides building the same element order.
 */
package zone.moddev.mc.lib.gui.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.runtime.component.ComponentSnapshot;
import zone.moddev.mc.lib.gui.runtime.component.ComponentSync;
import zone.moddev.mc.lib.gui.runtime.component.MenuComponent;
import zone.moddev.mc.lib.gui.runtime.component.MenuComponentRegistry;
import zone.moddev.mc.lib.gui.runtime.component.MenuSnapshot;
import zone.moddev.mc.lib.gui.runtime.component.ServerTooltips;
import zone.moddev.mc.lib.gui.runtime.slot.MenuSlots;

public final class TooltipMenuComponent implements MenuSnapshot, ServerTooltips {
    /**
     * Indexes run from 0 to 32766, since the decoder requires index below this value.
     */
    public static final int MAX_ELEMENTS = 32767;
    public static final int MAX_ROWS = 4096;
    public static final ComponentSync<Map<Integer, List<Component>>> ROWS = new ComponentSync<>(
        ResourceLocation.parse("mmdlib:tooltips"), 2, StreamCodec.of((RegistryFriendlyByteBuf buffer, Map<Integer, List<Component>> values) -> {
            // The encoder does no checking itself; the limits are enforced by the state check
            // passed after the codec.
            buffer.writeVarInt(values.size());
            values.forEach((index, rows) -> {
                buffer.writeVarInt(index);
                buffer.writeVarInt(rows.size());
                rows.forEach(row -> ComponentSerialization.STREAM_CODEC.encode(buffer, row));
            });
        }, buffer -> {
            int count = buffer.readVarInt();
            // The entry count is bounded before the loop, so a malformed count cannot drive it.
            if (count < 0 || count > MAX_ELEMENTS)
                throw new IllegalArgumentException("Too many tooltip entries");
            TreeMap<Integer, List<Component>> result = new TreeMap<>();
            for (int i = 0; i < count; i++) {
                int index = buffer.readVarInt();
                int size = buffer.readVarInt();
                // Rejects an out-of-range index, a row count above MAX_ROWS, or an index already
                // seen.
                if (index < 0 || index >= MAX_ELEMENTS || size < 0 || size > MAX_ROWS
                    || result.containsKey(index)) {
                    throw new IllegalArgumentException("Invalid tooltip entry");
                }
                ArrayList<Component> rows = new ArrayList<>();
                for (int n = 0; n < size; n++) {
                    rows.add(ComponentSerialization.STREAM_CODEC.decode(buffer));
                }
                // The TreeMap keeps entries ordered by element index.
                result.put(index, List.copyOf(rows));
            }
            return Collections.unmodifiableMap(result);
        }), 65536, Map::of,
        values -> values.size() <= MAX_ELEMENTS && values.entrySet().stream().allMatch(entry ->
            entry.getKey() >= 0 && entry.getKey() < MAX_ELEMENTS
                && entry.getValue().size() <= MAX_ROWS));

    private final MenuComponentRegistry.Context context;
    /**
     * Null until the first call to elements, then fixed; elements reachable only afterwards get no
     * index.
     */
    private List<Element> elements;
    /**
     * Identity map that also acts as the visited set: an element reached twice keeps its first
     * index and its children are not walked again.
     */
    private final Map<Element, Integer> indexes = new IdentityHashMap<>();

    private List<Element> elements() {
        if (elements == null) {
            ArrayList<Element> result = new ArrayList<>();
            for (Element element : context.menu().elements) append(element, result);
            for (MenuComponent component : context.menu().components().entries()) {
                for (Element root : component.presentationRoots()) append(root, result);
            }
            for (MenuSlots.Entry entry : context.menu().nativeSlots().entries()) {
                if (entry.element() != null) append(entry.element(), result);
            }
            elements = List.copyOf(result);
        }
        return elements;
    }

    private void append(Element element, List<Element> result) {
        if (indexes.containsKey(element)) return;
        // Throws when the 32768th distinct element would be added.
        if (result.size() >= MAX_ELEMENTS)
            throw new IllegalArgumentException("Too many tooltip elements");
        // The index is assigned before the children are walked, so a parent always precedes its
        // descendants.
        indexes.put(element, result.size());
        result.add(element);
        for (Element child : element.children()) append(child, result);
    }

    public TooltipMenuComponent(MenuComponentRegistry.Context context) {
        this.context = context;
    }

    public Map<Integer, List<Component>> sample() {
        // Only a server-side context with a host computes tooltips; otherwise the map is empty.
        if (context.client() || context.host() == null) return Map.of();
        TreeMap<Integer, List<Component>> rows = new TreeMap<>();
        List<Element> elements = elements();
        for (int i = 0; i < elements.size(); i++) {
            List<Component> lines = elements.get(i)
                .tooltip(context.host(), context.menu().getCarried().copy());
            // Elements with an empty tooltip get no entry, which keeps the synced map small.
            if (!lines.isEmpty()) rows.put(i, List.copyOf(lines));
        }
        return Collections.unmodifiableMap(rows);
    }

    @Override
    public void snapshot(ComponentSnapshot values) {
        values.put(ROWS, sample());
    }

    @Override
    public List<Component> lines(Element element) {
        // Called for its side effect of filling indexes before the lookup.
        elements();
        return context.menu().components().state(this, ROWS)
            .getOrDefault(indexes.getOrDefault(element, -1), List.of()).stream()
            .map(Component::copy).map(Component.class::cast).toList();
    }
}
