/*
 * Provides the shared base for player slot sections: it builds the slot children from backing
 * indices, lays each one out through the subclass's `position`, and ties implicit sections to a
 * storage section for visibility. Every constructor path requires player-backed slots. Screen
 * validation allows each part name once and refuses screens without a player inventory.
 */
package zone.moddev.mc.lib.gui.model.containers;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntFunction;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.load.ScreenValidationContext;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Screen;
import zone.moddev.mc.lib.gui.model.elements.PlayerSlotElement;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;

/// Common behaviour for player slot-section containers.
public abstract class PlayerSlotsElement implements Element {
    private final Common common;
    private final List<Element> slots;
    protected PlayerSlotsElement(final Common common, final List<Integer> indices) {
        this(common, indices, PlayerSlotElement::player);
    }

    /**
     * Each requested index goes through the factory. A null result fails, and so does a slot that
     * is not player-backed or reports a different index. A custom slot type can change the slot,
     * but the backing stays the same.
     */
    protected PlayerSlotsElement(final Common common, final List<Integer> indices, final IntFunction<? extends SlotElement> factory) {
        this(common, indices.stream().map(index -> {
            final SlotElement slot = Objects.requireNonNull(factory.apply(index));
            if (!slot.playerInventory() || slot.index() != index) throw new IllegalArgumentException("Player slot factory must preserve backing and requested index " + index);
            return slot;
        }).toList());
    }

    /**
     * All slots are checked before the copy, so a single non-player slot rejects the whole
     * section. The stored list is unmodifiable.
     */
    protected PlayerSlotsElement(final Common common, final Collection<? extends SlotElement> slots) {
        this.common = Objects.requireNonNull(common);
        if (slots.stream().anyMatch(slot -> !slot.playerInventory())) throw new IllegalArgumentException("Player sections require player-backed slots");
        this.slots = List.copyOf(slots);
    }
    @Override public Common common() { return common; }
    @Override public List<Element> children() { return slots; }
    /// Stable implicit section identifier.
    public abstract String part();
    /// Position for one backing-index slot.
    protected abstract Rect position(int index);
    /**
     * The map is keyed by identity, so equal slot children still get separate entries. Each
     * position comes only from the child's backing index; `bounds` and `text` are not read. The
     * cast holds because every constructor builds the children from `SlotElement` instances.
     */
    @Override public Map<Element, Rect> childLayout(final Rect bounds, final TextMeasure text) {
        final var result = new IdentityHashMap<Element, Rect>();
        for (final Element child : children()) {
            result.put(child, position(((SlotElement) child).index()));
        }
        return result;
    }

    /// Default bounds for this section inside a full player-inventory rectangle.
    public abstract Rect defaultBounds(Rect inventory);

    /**
     * Only a section found by identity among the implicit elements gets an anchor: the first
     * `PlayerInventoryElement` in the screen's elements other than this one. Declared sections
     * return empty.
     */
    @Override public Optional<Element> visibilityAnchor(final Screen screen) {
        if (screen.implicitElements().stream().noneMatch(element -> element == this)) return Optional.empty();
        return screen.elements().stream().filter(PlayerInventoryElement.class::isInstance).filter(element -> element != this).findFirst();
    }

    @Override public void validateScreen(final ScreenValidationContext context) {
        Element.super.validateScreen(context);
        // Uniqueness is checked per part name, so a screen may hold one storage, one armour and
        // one offhand section, but not two of any one of them.
        context.unique(ResourceLocation.parse("mmdlib:player_inventory"), part(), "Player " + part() + " may appear only once");
        if (!context.screen().playerInventory()) throw new IllegalArgumentException("Player inventory sections cannot be placed with inventory=\"none\"");
    }

    /**
     * Equality needs the exact same class, so a storage section never equals an offhand section
     * even with the same data.
     */
    @Override public boolean equals(final Object other) { return this == other || other != null && getClass() == other.getClass() && common.equals(((PlayerSlotsElement)other).common) && slots.equals(((PlayerSlotsElement)other).slots); }
    @Override public int hashCode() { return Objects.hash(common, slots); }
    @Override public String toString() { return getClass().getSimpleName() + "[common=" + common + ", children=" + slots + "]"; }
}
