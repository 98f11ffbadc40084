/*
 * Builds a GUI drawer of eight item slots over one named inventory, where indexes 0-3 behave as
 * addon slots and 4-7 as filter slots. The constructors collect slots from a factory and check
 * each one. Every placement (measuring, child layout, filter toggles, content height) goes through
 * drawerSlotBounds, which shifts the inherited slotBounds by (26, 74). A caller-supplied
 * Presentation provides the drawer name, slot contents and filter support, which decide slot
 * visibility and the displayed values.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.SlotSize;
import zone.moddev.mc.lib.gui.model.TooltipContext;
import zone.moddev.mc.lib.gui.model.elements.AutomationSlotElement;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;

/**
 * Item-storage drawer with four addon slots (indexes 0-3) and four filter slots (indexes 4-7).
 */
public class AutomationInventoryElement extends InventoryElement {
    public AutomationInventoryElement(String inventory) {
        this(inventory, AutomationInventoryElement::defaultSlot);
    }

    /**
     * The factory is called with 0 through 7. A null result fails requireNonNull. A slot whose
     * index differs from the requested one, or that is a ghost or player-inventory slot, throws
     * IllegalArgumentException, so slot position and storage index always agree.
     */
    public AutomationInventoryElement(String inventory, IntFunction<? extends SlotElement> factory) {
        super(Common.empty(), inventory, 4, 2, addonSlots(factory));
    }

    private static List<Element> addonSlots(IntFunction<? extends SlotElement> factory) {
        var result = new ArrayList<Element>();
        for (int i = 0; i < 8; i++) {
            var slot = Objects.requireNonNull(factory.apply(i));
            if (slot.index() != i || slot.ghost() || slot.playerInventory()) {
                throw new IllegalArgumentException("Automation slots must retain real local storage indexes");
            }
            result.add(slot);
        }
        return List.copyOf(result);
    }

    public static SlotElement defaultSlot(int i) {
        if (i < 0 || i >= 8) throw new IllegalArgumentException("Invalid automation slot");
        var common = Common.empty();
        // For filter indexes 4-7 the empty Common is rebuilt with three fields set to 2, 2 and 0,
        // and every other field copied unchanged.
        if (i >= 4) common = new Common(common.id(), common.value(), common.max(), common.tooltip(), common.tooltipShift(), common.clicks(), common.onHover(), common.hoverShows(), common.jeiRecipes(), 2, 2, 0, common.interaction());
        // All eight slots share one appearance except the last value, which is 16 for indexes
        // below 4 and 12 for the filter slots.
        return new AutomationSlotElement(common, i, new SlotElement.Appearance(SlotSize.NORMAL, Optional.of(0xffffff), Optional.empty(), ResourceLocation.parse("mmdlib:slot"), 0.42f, Optional.empty(), i < 4 ? 16 : 12));
    }

    public boolean slotVisible(SlotElement slot, Presentation context) {
        // Addon slots are always shown. Filter slot i is shown when the presentation supports
        // filter i - 4 or the slot already holds an item; slot 6, for example, checks
        // supportsFilter(2) but contents(6).
        return slot.index() < 4 || context.supportsFilter(slot.index() - 4) || !context.contents(slot.index()).isEmpty();
    }

    public Object drawerValue(Element element, boolean maximum, Presentation context) {
        // No maximum exists, so it is null. Slots report their stack and any other element reports
        // the drawer name.
        if (maximum) return null;
        return element instanceof SlotElement slot ? context.contents(slot.index()) : context.name();
    }

    public Rect drawerSlotBounds(int index) { return slotBounds(index).offset(26, 74); }

    public Rect filterToggleBounds(int column) {
        var slot = drawerSlotBounds(4 + column);
        // The toggle sits 2 px under filter slot 4 + column, with the slot's width and a height of
        // 7.
        return new Rect(slot.x(), slot.bottom() + 2, slot.width(), 7);
    }

    @Override public int[] measure(TextMeasure text) {
        // The size is the furthest right and bottom edge over all slots, so the (26, 74) offset
        // shows up as empty margin at the top left.
        int w = 0, h = 0;
        for (var slot : slots()) {
            var b = drawerSlotBounds(slot.index());
            w = Math.max(w, b.right());
            h = Math.max(h, b.bottom());
        }
        return new int[]{w, h};
    }

    @Override public Map<Element, Rect> childLayout(Rect bounds, TextMeasure text) {
        var result = new IdentityHashMap<Element, Rect>();
        // The given bounds are ignored. Each slot always gets its fixed drawer position, keyed by
        // identity.
        for (var slot : slots()) result.put(slot, drawerSlotBounds(slot.index()));
        return result;
    }

    @Override public void appendChildTooltip(TooltipContext context, List<net.minecraft.network.chat.Component> rows) {
        super.appendChildTooltip(context, rows);
        // The extra row appears only when the target is an addon slot whose value is an empty
        // ItemStack and the drawer's own value is a Component. The row then shows the translated
        // addon label followed by a copy of that name.
        if (context.target() instanceof SlotElement slot && slot.index() < 4 && context.value(slot, false) instanceof ItemStack stack && stack.isEmpty() && context.value(this, false) instanceof net.minecraft.network.chat.Component name) {
            rows.add(net.minecraft.network.chat.Component.translatable("screen.mmdlib.automation.addon").append(": ").append(name.copy()));
        }
    }

    /**
     * Uses the lowest toggle bottom when a filter is configured. Otherwise it uses the filter row
     * or the addon row, depending on filterSlot, and then adds 4 px.
     */
    public int contentHeight(boolean filterSlot, boolean configuredFilter) {
        int extent = 0;
        for (int c = 0; c < 4; c++) {
            extent = Math.max(extent, configuredFilter ? filterToggleBounds(c).bottom() : drawerSlotBounds(filterSlot ? 4 + c : c).bottom());
        }
        return extent + 4;
    }

    /**
     * Supplies drawerValue and slotVisible: the name, the stack at a storage index, and whether
     * filter index 0-3 is supported.
     */
    public interface Presentation { Component name(); ItemStack contents(int index); boolean supportsFilter(int index); }
}
