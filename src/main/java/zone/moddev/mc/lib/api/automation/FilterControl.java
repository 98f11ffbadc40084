/*
 * Describes a filter editor as a tree of immutable control records, each with an id plus size and
 * layout hints inherited from Element. To apply an edit, flatten walks the tree from its root,
 * checks ids and size limits, and returns the controls in depth-first order. The caller then picks
 * one control by id and calls its edit with an Edit context; the control changes the given
 * configuration tag in place and reports whether it accepted the change. Box nests other elements
 * in a flow layout, Samples keep registry-id strings in a list tag and compute slot geometry, and
 * Custom hands decoding to a registered widget type.
 */
package zone.moddev.mc.lib.api.automation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import zone.moddev.mc.lib.gui.layout.FlowLayout;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.SlotSize;
import zone.moddev.mc.lib.gui.model.elements.GhostSlotElement;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;

/** Compact, recursive, declarative editor schema. Controls are immutable values. */
public interface FilterControl extends Element {
    /**
     * Must match [a-z0-9_.-]{1,64} and be unique in the tree, but only flatten enforces this;
     * Toggle, Text, Number and Samples also use it as their key in the configuration tag.
     */
    String id();

    @Override
    default Common common() {
        // Only the id is filled in; every other field is empty or zero, and clicks are NONE.
        return new Common(Optional.of(id()), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                Common.Clicks.NONE, Optional.empty(), Optional.empty(), List.of(), 0, 0, 0);
    }

    @Override
    default int[] measure(TextMeasure text) { return new int[]{18, 18}; }

    @Override
    default boolean stretchX() { return true; }

    /** Context passed to a control when an edit is applied. */
    record Edit(InventoryFilter provider, ItemStack filter, CompoundTag configuration, int index, String value,
                          ItemStack cursor, HolderLookup.Provider registries) {}

    /** Applies an edit to the configuration and reports whether it was accepted. */
    default boolean edit(Edit edit) { return false; }

    /** Boolean toggle with separate icon/tooltip for the selected state. */
    record Toggle(String id, ResourceLocation icon, ResourceLocation selectedIcon, Component tooltip,
                  Component selectedTooltip) implements FilterControl {
        /**
         * Uses the same icon and tooltip for both states.
         */
        public Toggle(String id, ResourceLocation icon, Component tooltip) { this(id, icon, icon, tooltip, tooltip); }
        @Override
        public int[] measure(TextMeasure text) { return new int[]{14, 14}; }
        @Override
        public boolean stretchX() { return false; }
        /**
         * Flips the stored boolean and accepts any value or index; a missing key reads as false,
         * so the first edit stores true.
         */
        @Override
        public boolean edit(Edit edit) {
            // Boolean changes are intentionally framework-generic, while icons/tooltips remain purely declarative.
            edit.configuration().putBoolean(id, !edit.configuration().getBoolean(id));
            return true;
        }
    }

    /** Add-on widget whose edit values are decoded and applied by its registered type. */
    record Custom(String id, FilterWidgetType<?> type, int height) implements FilterControl {
        public Custom {
            // Measure uses this height directly, so it is bounded to 1..256.
            if (height < 1 || height > 256) throw new IllegalArgumentException("Custom control height");
            Objects.requireNonNull(type);
        }
        @Override
        public int[] measure(TextMeasure text) { return new int[]{18, height}; }
        /**
         * The raw value goes to the widget type, which limits its length, decodes the JSON and
         * applies it; this control's id is not used as a key.
         */
        @Override
        public boolean edit(Edit edit) { return type.dispatch(edit.configuration(), edit.value()); }
    }

    /** Single-line text value, length-bounded and free of control characters. */
    record Text(String id, int maxLength, Component tooltip) implements FilterControl {
        public Text { if (maxLength < 1 || maxLength > 256) throw new IllegalArgumentException("Text limit"); }
        @Override
        public boolean edit(Edit edit) {
            // Length counts UTF-16 chars, so with maxLength 4 the value "abcde" is rejected while
            // an empty string is stored.
            if (edit.value().length() > maxLength || edit.value().codePoints().anyMatch(Character::isISOControl)) return false;
            edit.configuration().putString(id, edit.value());
            return true;
        }
    }

    /** Bounded integer editor; invalid text or out-of-range values leave the configuration untouched. */
    record Number(String id, int min, int max, int step, Component tooltip) implements FilterControl {
        /**
         * The bounds must satisfy min <= max and step >= 1.
         */
        public Number { if (min > max || step < 1) throw new IllegalArgumentException("Number bounds"); }
        @Override
        public boolean edit(Edit edit) {
            int proposed;
            // Non-numeric text, or a number outside int range, is rejected before any write; with
            // min 0 and max 64, "65" fails, while "+5" parses to 5 and is stored.
            try { proposed = Integer.parseInt(edit.value()); } catch (NumberFormatException invalid) { return false; }
            if (proposed < min || proposed > max) return false;
            edit.configuration().putInt(id, proposed);
            return true;
        }
    }

    /** Inert sample slots; edits are bounded and range-checked. */
    record Samples(String id, int count, ResourceType<?> resource) implements FilterControl {
        public Samples {
            // Both the slot count and the stored list size are bounded to 1..256.
            if (count < 1 || count > 256) throw new IllegalArgumentException("Sample limit");
        }

        @Override
        public int[] measure(TextMeasure text) { return measure(text, cellSize()); }

        @Override
        public int[] measure(TextMeasure text, int width) {
            int height = 0;
            Rect bounds = new Rect(0, 0, width, 0);
            for (int index = 0; index < count(); index++) {
                // The height is the largest bottom edge among the cells; at width 40 there are 2
                // columns, so 5 samples span 3 rows and give a height of 54.
                height = Math.max(height, sampleBounds(bounds, index).bottom());
            }
            return new int[]{width, height};
        }

        /**
         * Both measure and sampleBounds read this value, so an override below 1 makes sampleBounds
         * throw.
         */
        public int cellSize() { return 18; }

        /** Slot element used to render a sample. */
        public SlotElement sampleSlot(int index) { return DEFAULT_SLOT; }

        /** Geometry for a sample, independent from rendering and input. */
        public Rect sampleBounds(Rect bounds, int index) {
            int size = cellSize();
            if (size < 1) throw new IllegalArgumentException("Sample cell size must be positive");
            // Columns are floor(width / size), with at least one column even when the width is
            // narrower than a cell.
            int columns = Math.max(1, bounds.width() / size);
            // Cells go in row-major order; with 2 columns, index 5 sits at column 1, row 2, which
            // is (x + 18, y + 36).
            return new Rect(bounds.x() + index % columns * size, bounds.y() + index / columns * size, size, size);
        }

        /** Index of the sample under the given point, or -1. */
        public int sampleIndex(Rect bounds, double x, double y) {
            // Points outside the bounds are rejected first; a point in the empty tail of the last
            // row still returns -1.
            if (!bounds.contains(x, y)) return -1;
            for (int index = count() - 1; index >= 0; index--) {
                if (sampleBounds(bounds, index).contains(x, y)) return index;
            }
            return -1;
        }

        public ItemStack sampleDisplay(CompoundTag configuration, int index) {
            // A missing list or index reads as an empty entry, and any key that does not parse
            // shows an empty stack.
            ResourceLocation key = ResourceLocation.tryParse(configuration.getList(id(), Tag.TAG_STRING).getString(index));
            if (key == null) return ItemStack.EMPTY;
            if (resource() == ResourceType.ITEMS) return new ItemStack((ItemLike) BuiltInRegistries.ITEM.get(key));
            // Fluids are shown by their bucket item; any resource type other than items and fluids
            // shows nothing.
            if (resource() == ResourceType.FLUIDS) return new ItemStack(BuiltInRegistries.FLUID.get(key).getBucket());
            return ItemStack.EMPTY;
        }

        /** Tooltip showing the sample's name, or a generic label for an empty sample. */
        public List<Component> sampleTooltip(CompoundTag configuration, int index) {
            ItemStack item = sampleDisplay(configuration, index);
            // An empty sample falls back to a generic translatable label.
            return List.of(item.isEmpty() ? Component.translatable("screen.mmdlib.automation.sample") : item.getHoverName());
        }

        @Override
        public boolean edit(Edit edit) {
            // Only the actions "sample" and "clear" are understood.
            if (!edit.value().equals("sample") && !edit.value().equals("clear")) return false;
            // The index must be within count, and the filter's current resource type must be the
            // one this control was built for.
            if (edit.index() < 0 || edit.index() >= count || resource != edit.provider().resource(edit.filter())) return false;
            // Edits a copy of the list and stores it only once the edit succeeds.
            ListTag entries = edit.configuration().getList(id, Tag.TAG_STRING).copy();
            while (entries.size() < count) entries.add(StringTag.valueOf(""));
            String sample = edit.value().equals("clear") ? "" : edit.provider().sample(edit.filter(), edit.cursor(), edit.registries());
            // Empty samples cannot be added, but clearing intentionally accepts an empty canonical string.
            if (!edit.value().equals("clear") && sample.isEmpty()) return false;
            entries.set(edit.index(), StringTag.valueOf(sample));
            edit.configuration().put(id, entries);
            return true;
        }

        /**
         * One ghost slot is shared by all samples unless sampleSlot is overridden.
         */
        private static final SlotElement DEFAULT_SLOT = new GhostSlotElement(Common.empty(), 0, SlotElement.Appearance.standard(SlotSize.NORMAL, Optional.empty(), Optional.empty()));
    }

    /** Nested sections laid out with a wrapping flow layout. */
    record Box(String id, boolean horizontal, List<Element> children) implements FilterControl {
        /**
         * Copies the children so the record stays immutable; List.copyOf also rejects null
         * children.
         */
        public Box { children = List.copyOf(children); }
        public Box(String id, boolean horizontal, Collection<? extends Element> children) {
            this(id, horizontal, List.copyOf(children));
        }
        /**
         * Without a given width, the layout is computed for a single 18-wide column.
         */
        @Override
        public int[] measure(TextMeasure text) { return measure(text, 18); }
        @Override
        public int[] measure(TextMeasure text, int width) {
            return new int[]{width, FlowLayout.of(children, horizontal, width, 2, text).height()};
        }
        @Override
        public Map<Element, Rect> childLayout(Rect bounds, TextMeasure text) {
            // Uses the same layout arguments as measure, so child positions agree with the
            // measured height.
            return FlowLayout.of(children, horizontal, bounds.width(), 2, text).children();
        }
    }

    /**
     * Returns an unmodifiable pre-order list of every FilterControl in the tree; Boxes are
     * included along with their descendants.
     */
    static List<FilterControl> flatten(FilterControl root) {
        ArrayList<FilterControl> result = new ArrayList<>();
        // Ids are tracked by value to catch duplicates, while elements are tracked by identity,
        // because records compare by value and two separate equal controls must still count as
        // distinct.
        collect(root, result, new HashSet<>(), Collections.newSetFromMap(new IdentityHashMap<>()), 0);
        return List.copyOf(result);
    }

    private static void collect(Element element, List<FilterControl> result, Set<String> ids,
                                  Set<Element> seen, int depth) {
        // The root is depth 0, so up to nine levels and 128 elements are allowed; any element
        // reached twice fails, even when it is shared rather than cyclic.
        if (depth > 8 || seen.size() >= 128 || !seen.add(element)) throw new IllegalArgumentException("Editor too large or cyclic");
        if (element instanceof FilterControl control) {
            // Elements that are not FilterControls are walked but not checked.
            if (!control.id().matches("[a-z0-9_.-]{1,64}") || !ids.add(control.id())) {
                throw new IllegalArgumentException("Invalid/duplicate editor control: " + control.id());
            }
            result.add(control);
        }
        for (Element child : element.children()) collect(child, result, ids, seen, depth + 1);
    }
}
