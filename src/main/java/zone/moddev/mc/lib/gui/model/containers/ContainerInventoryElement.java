/*
 * Shows one page of storage-container cells as an inventory element. A Page maps local cell
 * positions to real storage indexes through its offset and holds the page size, one rectangle per
 * cell, optional per-cell descriptions and a presentation. Slots are created for offset + i.
 * cellBounds maps them back by subtracting the offset, and childLayout places each slot on its
 * page rectangle. Labels and headings take their columns from the presentation policy's layout.
 */
package zone.moddev.mc.lib.gui.model.containers;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.elements.ContainerSlotElement;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;
import zone.moddev.mc.lib.gui.runtime.ContainerPolicy;
import zone.moddev.mc.lib.gui.runtime.EquippedContainers;

/** One page of storage-container cells. */
public class ContainerInventoryElement extends InventoryElement {
    public record Page(int offset, int width, int height, List<Rect> cells, List<EquippedContainers.SlotInfo> descriptions,
                       EquippedContainers.Presentation presentation) {
        public Page { cells = List.copyOf(cells); descriptions = List.copyOf(descriptions);
            // Descriptions are either empty or exactly one per cell, so a description and its cell
            // always share a local index.
            if (offset < 0 || width < 0 || height < 0 || (!descriptions.isEmpty() && descriptions.size() != cells.size())) throw new IllegalArgumentException("Invalid container page"); }

        public Optional<EquippedContainers.SlotInfo> description(int index) {
            // With offset 18, index 20 maps to local 2. Indexes outside the page, or a page with
            // no descriptions, give empty.
            int local = index - offset;
            return local >= 0 && local < descriptions.size() ? Optional.of(descriptions.get(local)) : Optional.empty();
        }
    }

    private final Page page;

    /**
     * By default each slot gets the description for its own storage index.
     */
    public ContainerInventoryElement(Page page) { this(page, index -> new ContainerSlotElement(index, page.description(index))); }

    public ContainerInventoryElement(Page page, IntFunction<? extends SlotElement> factory) {
        super(Common.empty(), "container", 1, 0, slots(page, factory));
        this.page = page;
    }

    private static List<Element> slots(Page page, IntFunction<? extends SlotElement> factory) {
        var result = new ArrayList<Element>();
        for (int i = 0; i < page.cells().size(); i++) {
            var slot = Objects.requireNonNull(factory.apply(page.offset() + i));
            // A slot whose index is not offset + i, or that is a player or ghost slot, throws,
            // because cellBounds depends on that exact mapping.
            if (slot.index() != page.offset() + i || slot.playerInventory() || slot.ghost()) throw new IllegalArgumentException("Container cells must retain their real storage indexes");
            result.add(slot);
        }
        return List.copyOf(result);
    }

    public Object drawerValue(Element element, boolean maximum, ItemStack contents, boolean selected) {
        if (maximum) return null;
        // Slots show the given contents with their selection state, other elements show the page
        // title, and no maximum exists.
        return element instanceof SlotElement ? new ContainerSlotElement.Display(contents, selected) : page.presentation().title();
    }

    public Page page() { return page; }

    /**
     * The slot must belong to this page. An index outside the offset range makes the list lookup
     * throw.
     */
    public Rect cellBounds(SlotElement slot) { return page.cells().get(slot.index() - page.offset()); }

    public List<Component> headings() { return page.presentation().headings(); }

    public Component cellLabel(SlotElement slot) { return slot.cellLabel(); }

    /**
     * The label runs from x 6 to 4 px before the cell column, starting 5 px below the cell top and
     * 9 px high. Its width is clamped at zero for a narrow cellX.
     */
    public Rect labelBounds(SlotElement slot) { var cell = cellBounds(slot); return new Rect(6, cell.y() + 5, Math.max(0, page.presentation().policy().layout().cellX() - 10), 9); }

    public Rect headingBounds(int index) {
        ContainerPolicy.Layout layout = page.presentation().policy().layout();
        // Heading 0 labels the left label column. Later headings follow the cell columns: with
        // cellX 40 and strideX 18, index 2 gets x 62 and width 16.
        return new Rect(index == 0 ? 6 : layout.cellX() + (index - 1) * layout.strideX() + 4,
                layout.cellY() - 12, index == 0 ? Math.max(0, layout.cellX() - 10) : layout.strideX() - 2, 9);
    }

    /**
     * The size is fixed by the page, so text measurement plays no part.
     */
    @Override public int[] measure(TextMeasure text) { return new int[]{page.width(), page.height()}; }

    @Override public Map<Element, Rect> childLayout(Rect bounds, TextMeasure text) {
        var result = new IdentityHashMap<Element, Rect>();
        for (var slot : slots()) result.put(slot, cellBounds(slot));
        return result;
    }
}
