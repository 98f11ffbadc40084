/*
 * Lays out a grid of slot elements that all belong to one named inventory, and turns a screen's
 * slot elements into native menu slots. The grid code sizes each column and row to its largest
 * slot, and positions, dimensions, measure and childLayout all build on that result. The nested
 * Session gives every non-player slot element a menu index over two passes, binds item slots to
 * storage through the ScreenHost, and fills gaps so the slot list has no holes. It keeps lookup
 * maps between elements, menu indexes and inventory addresses. Player inventory slots are added to
 * those maps only when playerSlots is called.
 */
package zone.moddev.mc.lib.gui.model.containers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import zone.moddev.mc.lib.api.capabilities.ItemInventories;
import zone.moddev.mc.lib.gui.WidgetTypes;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.ScreenLayout;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.InventoryScope;
import zone.moddev.mc.lib.gui.model.Screen;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;
import zone.moddev.mc.lib.gui.runtime.ClientMenuItems;
import zone.moddev.mc.lib.gui.runtime.InventoryBinding;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.gui.value.ValueType;
import zone.moddev.mc.lib.gui.value.ValueTypes;

/**
 * Grid of slot elements bound to one named inventory.
 */
public class InventoryElement implements InventoryScope {
  private final Common common;
  private final String inventory;
  private final int columns;
  private final int spacing;
  private final List<Element> children;
  private final int selectionColor;

  public InventoryElement(
    final Common common,
    final String inventory,
    final int columns,
    final int spacing,
    final List<Element> children
  ) {
    this(common, inventory, columns, spacing, children, 0xFF55FF88);
  }

  public InventoryElement(
    final Common common,
    final String inventory,
    final int columns,
    final int spacing,
    List<Element> children,
    final int selectionColor
  ) {
    this.common = Objects.requireNonNull(common);
    // The name must be 1 to 64 characters drawn from lowercase letters, digits, underscore, dot
    // and hyphen, and null is rejected.
    if (inventory == null || !inventory.matches("[a-z0-9_.-]{1,64}")) {
      throw new IllegalArgumentException("Invalid inventory name");
    }
    this.inventory = inventory;
    // At least one column is required because positions divides and takes remainders by columns.
    if (columns < 1 || spacing < 0) {
      throw new IllegalArgumentException("Invalid inventory layout");
    }
    this.columns = columns;
    this.spacing = spacing;
    // The list is copied before the type check, so the list that is checked is the one stored;
    // List.copyOf throws NullPointerException on a null list or a null element.
    children = List.copyOf(children);
    // Every child must be a SlotElement, which lets slots() cast each child without failing.
    if (children.stream().anyMatch(child -> !(child instanceof SlotElement))) {
      throw new IllegalArgumentException("An inventory contains only item or ghost slots");
    }
    this.children = children;
    this.selectionColor = selectionColor;
  }

  /// Returns the slot represented by a deliberately numeric, non-negative runtime selection.
  public Optional<SlotElement> selectedSlot(final Object selection) {
    if (!(selection instanceof Number number)) {
      return Optional.empty();
    }
    final int index = number.intValue();
    // Negative and fractional selections are rejected: 2.5 gives intValue 2 but doubleValue 2.5,
    // so it returns empty.
    if (index < 0 || number.doubleValue() != index) {
      return Optional.empty();
    }
    // The match is on each slot's own index() and not on its list position, and the first matching
    // slot wins.
    return slots().stream().filter(slot -> slot.index() == index).findFirst();
  }

  /// Theme colour for native slot selection.
  public int selectionColor() {
    return selectionColor;
  }

  @Override
  public Set<ValueType<?>> valueKinds(final WidgetTypes widgets) {
    return Set.of(ValueTypes.WHOLE);
  }

  public List<SlotElement> slots() {
    return children.stream().map(SlotElement.class::cast).toList();
  }

  /**
   * Here selectedIndex is a position in slots(), unlike selectedSlot, and an out-of-range value
   * throws IndexOutOfBoundsException; the slot's own offsets are added to its grid cell.
   */
  public Rect slotBounds(final int selectedIndex) {
    final SlotElement slot = slots().get(selectedIndex);
    return positions().get(slot).offset(slot.common().offsetX(), slot.common().offsetY());
  }

  public Map<SlotElement, Rect> positions() {
    final List<SlotElement> slots = slots();
    // The column array is capped at the slot count and the row count is a ceiling division; for
    // example 5 slots in 3 columns give 3 columns and (5+2)/3 = 2 rows, and no slots gives empty
    // arrays.
    final int[] columnWidths = new int[Math.min(columns, slots.size())];
    final int[] rowHeights = new int[(slots.size() + columns - 1) / columns];
    for (int index = 0; index < slots.size(); index++) {
      // Each column takes the width of its widest slot and each row the height of its tallest, so
      // slots of mixed size stay aligned in the grid.
      columnWidths[index % columns] = Math.max(columnWidths[index % columns], slots.get(index).extent());
      rowHeights[index / columns] = Math.max(rowHeights[index / columns], slots.get(index).extent());
    }
    // Keyed by instance identity, so two distinct slot elements that are equal still get their own
    // rectangles.
    final IdentityHashMap<SlotElement, Rect> result = new IdentityHashMap<>();
    for (int index = 0; index < slots.size(); index++) {
      int x = 0;
      int y = 0;
      // The offset is the sum of the earlier column widths, each followed by spacing; with widths
      // 18 and 22 and spacing 2, a slot in column 2 gets x = 18+2+22+2 = 44.
      for (int column = 0; column < index % columns; column++) {
        x += columnWidths[column] + spacing;
      }
      for (int row = 0; row < index / columns; row++) {
        y += rowHeights[row] + spacing;
      }
      final SlotElement slot = slots.get(index);
      // The rectangle is the slot's own square extent at the cell's top-left corner and is not
      // centred in a wider cell.
      result.put(slot, new Rect(x, y, slot.extent(), slot.extent()));
    }
    return result;
  }

  /**
   * Width and height are the largest right and bottom edges, giving {0, 0} with no slots; slot
   * offsets are not included.
   */
  public int[] dimensions() {
    final Collection<Rect> rectangles = positions().values();
    return new int[]{
      rectangles.stream().mapToInt(Rect::right).max().orElse(0),
      rectangles.stream().mapToInt(Rect::bottom).max().orElse(0),
    };
  }

  /// Native menu slot bindings for a screen's slot elements and its player-inventory range.
  public static final class Session {
    private final ScreenHost host;
    private final List<SlotElement> playerElements;
    private final Predicate<Element> visible;
    private final List<Slot> slots;
    /**
     * Menu index of each registered element; elements holds the reverse mapping, and names holds
     * the inventory name used for host lookups.
     */
    private final Map<SlotElement, Integer> indexes = new IdentityHashMap<>();
    private final Map<SlotElement, String> names = new IdentityHashMap<>();
    private final Map<Integer, SlotElement> elements = new HashMap<>();
    /**
     * Records the legacy index of each binding that has a non-negative one, mapped to the menu
     * index given to that slot.
     */
    private final Map<Integer, Integer> legacyIndexes = new HashMap<>();
    private final Map<ItemInventories.Address, Integer> addresses = new HashMap<>();
    /**
     * Insertion order keeps player slots in the order playerSlots assigned them.
     */
    private final Map<Integer, Slot> playerSlots = new LinkedHashMap<>();

    public Session(final Screen screen, final ScreenHost host, final ScreenLayout resolved, final boolean mutable, final Predicate<Element> visible, final java.util.function.BooleanSupplier interacting, final Runnable changed) {
      this.host = host;
      this.visible = visible;
      // Player-inventory elements are kept apart and sorted by playerSlotOrder; they get menu
      // indexes only in playerSlots.
      playerElements = screen.elements().stream()
        .filter(SlotElement.class::isInstance)
        .map(SlotElement.class::cast)
        .filter(SlotElement::playerInventory)
        .sorted(java.util.Comparator.comparingInt(SlotElement::playerSlotOrder))
        .toList();
      final IdentityHashMap<IItemHandlerModifiable, IItemHandlerModifiable> clientContainers = new IdentityHashMap<>();
      final IdentityHashMap<IItemHandlerModifiable, java.util.Set<Integer>> bound = new IdentityHashMap<>();
      final TreeMap<Integer, Slot> native_ = new TreeMap<>();
      final IdentityHashMap<SlotElement, InventoryBinding> bindings = new IdentityHashMap<>();
      // Automatically assigned indexes start after the host's legacy slot count, or at 0 without a
      // host, and that count must lie between 0 and Short.MAX_VALUE.
      int nextLegacy;
      if (host == null) {
        nextLegacy = 0;
      } else {
        nextLegacy = host.screenLegacySlotCount();
      }
      if (nextLegacy < 0 || nextLegacy > Short.MAX_VALUE) {
        throw new IllegalArgumentException("Invalid legacy slot count");
      }
      // The first pass reserves indexes. Absolute ghost slots claim their own index, and item
      // slots claim their binding's legacy index, so that nextLegacy ends one past the highest
      // claim. For example, a host count of 4, an absolute ghost at 9 and a binding at 6 give 10.
      for (final Element element : screen.elements()) {
        if (element instanceof final SlotElement slot && !slot.playerInventory()) {
          // A slot is absolute when no enclosing inventory scope owns it.
          final boolean absolute = InventoryScope.owner(screen, slot).isEmpty();
          if (slot.ghost()) {
            if (absolute) {
              nextLegacy = Math.max(nextLegacy, slot.index() + 1);
            }
            continue;
          }
          if (host == null) {
            throw new IllegalArgumentException("Item slots require a ScreenHost");
          }
          final var binding = Objects.requireNonNull(host.screenInventoryBinding(
            InventoryScope.name(screen, slot), slot.index(), absolute));
          bindings.put(slot, binding);
          nextLegacy = Math.max(nextLegacy, binding.legacyIndex() + 1);
        }
      }
      for (final Element each : screen.elements()) {
        if (each instanceof final SlotElement slot && !slot.playerInventory()) {
          final String inventory = InventoryScope.name(screen, slot);
          final boolean absolute = InventoryScope.owner(screen, slot).isEmpty();
          names.put(slot, inventory);
          // The index comes from the binding, or else from an absolute ghost's own index, or else
          // from the next free counter value; a binding index of -1 also falls through to the
          // counter.
          int legacy = -1;
          final var binding = bindings.get(slot);
          if (binding != null) {
            legacy = binding.legacyIndex();
          } else if (absolute) {
            legacy = slot.index();
          }
          if (legacy < 0) {
            legacy = nextLegacy++;
          }
          if (legacy >= Short.MAX_VALUE) {
            throw new IllegalArgumentException("Too many native menu slots");
          }
          final Slot runtime;
          final List<ItemInventories.Address> slotAddresses;
          if (slot.ghost()) {
            // Ghost slots get no backing storage, and without a host their only address is the
            // inventory name with the slot index.
            runtime = slot.createSlot(null, slot.index(), resolved.bounds(slot), () -> visible.test(slot), interacting, changed);
            slotAddresses = host == null
              ? List.of(new ItemInventories.Address(inventory, slot.index()))
              : host.screenSlotAddresses(inventory, slot.index(), absolute);
          } else {
            final IItemHandlerModifiable physical = binding.storage();
            final int physicalSlot = binding.slot();
            // Storage handlers are compared by identity, so showing the same handler and slot
            // through two elements is rejected.
            if (!bound.computeIfAbsent(physical, key -> new HashSet<>()).add(physicalSlot)) {
              throw new IllegalArgumentException("A physical inventory slot is displayed more than once: " + inventory + "/" + slot.index());
            }
            // In mutable mode each physical handler is wrapped once in a ClientMenuItems, and that
            // wrapper is shared by all slots on the handler.
            final IItemHandlerModifiable backing = mutable
              ? clientContainers.computeIfAbsent(physical, storage -> new ClientMenuItems(storage.getSlots(), storage))
              : physical;
            runtime = slot.createSlot(backing, physicalSlot, resolved.bounds(slot), () -> visible.test(slot), interacting, changed);
            if (binding.legacyIndex() >= 0) {
              legacyIndexes.put(binding.legacyIndex(), legacy);
            }
            slotAddresses = binding.addresses();
          }
          // Two elements that resolve to the same menu index are rejected.
          if (native_.putIfAbsent(legacy, runtime) != null) {
            throw new IllegalArgumentException("A storage slot is displayed more than once: " + inventory + "/" + slot.index());
          }
          indexes.put(slot, legacy);
          elements.put(legacy, slot);
          for (final ItemInventories.Address address : slotAddresses) {
            // An address may repeat for the same index, but an address that maps to two different
            // indexes is rejected; the comparison unboxes previous, so it compares numbers.
            final Integer previous = addresses.putIfAbsent(address, legacy);
            if (previous != null && previous != legacy) {
              throw new IllegalArgumentException("An inventory address is displayed more than once: " + address);
            }
          }
        }
      }
      // The TreeMap's highest key sets the list length.
      final int width = native_.isEmpty() ? 0 : native_.lastKey() + 1;
      final ArrayList<Slot> assembled = new ArrayList<>();
      // Every index from 0 to the highest is filled, so indexes 0 and 3 alone get placeholders at
      // 1 and 2; these sit far off screen, are inactive and refuse both placing and pickup.
      for (int index = 0; index < width; index++) {
          Slot runtime = native_.get(index);
          if (runtime == null) {
              // Inert placeholder keeping menu indexes contiguous
              runtime = new Slot(new SimpleContainer(1), 0, -10000, -10000) {
                  @Override
                  public boolean isActive() {
                      return false;
                  }

                  @Override
                  public boolean mayPlace(final ItemStack stack) {
                      return false;
                  }

                  @Override
                  public boolean mayPickup(final Player player) {
                      return false;
                  }
              };
          }
          assembled.add(runtime);
      }
      slots = List.copyOf(assembled);
    }

    public List<Slot> slots() {
      return slots;
    }

    /**
     * Returns -1 for an element that has no index.
     */
    public int index(final SlotElement element) {
      return indexes.getOrDefault(element, -1);
    }

    public Slot slot(final SlotElement element) {
      final int index = index(element);
      // Player slots are checked first because they are not in slots; an unknown element gives
      // index -1, and slots.get then throws IndexOutOfBoundsException.
      return playerSlots.containsKey(index) ? playerSlots.get(index) : slots.get(index);
    }

    public SlotElement element(final int index) {
      return elements.get(index);
    }

    public int legacyIndex(final int slot) {
      return legacyIndexes.getOrDefault(slot, -1);
    }

    public int index(final ItemInventories.Address address) {
      return addresses.getOrDefault(address, -1);
    }

    /**
     * Maps the host's destination addresses for the stack to menu indexes, drops addresses with no
     * index and removes duplicates while keeping the host's order; without a host the list is
     * empty.
     */
    public List<Integer> destinations(final ItemStack stack) {
      if (host == null) {
        return List.of();
      }
      final LinkedHashSet<Integer> destinations = new LinkedHashSet<>();
      for (final ItemInventories.Address address : host.screenItemDestinations(stack)) {
        final int destination = index(address);
        if (destination >= 0) {
          destinations.add(destination);
        }
      }
      return List.copyOf(destinations);
    }

    /**
     * Moves each registered slot to the item position inside its laid-out bounds; player slots
     * move only if playerSlots has already registered them.
     */
    public void position(final ScreenLayout resolved) {
      indexes.forEach((element, index) -> {
        final Rect rectangle = resolved.bounds(element);
        final int[] centre = element.itemPosition(rectangle);
        final Slot slot = slot(element);
        slot.x = centre[0];
        slot.y = centre[1];
      });
    }

    public List<Slot> playerSlots(final int firstIndex, final Inventory inventory, final ScreenLayout resolved) {
      for (final SlotElement element : playerElements) {
        // Indexes run on from firstIndex in sorted order, so a firstIndex of 40 with four player
        // elements gives 40 to 43.
        final int index = firstIndex + playerSlots.size();
        indexes.put(element, index);
        names.put(element, "player");
        elements.put(index, element);
        playerSlots.put(index, element.createPlayerSlot(
          inventory, resolved.bounds(element), () -> visible.test(element)));
      }
      return List.copyOf(playerSlots.values());
    }

    public List<SlotElement> playerElements() {
      return playerSlots.keySet().stream().map(elements::get).toList();
    }

    /**
     * Overwrites each ghost slot with what the element reads from the host for its inventory;
     * nothing happens without a host.
     */
    public void synchronizeGhosts() {
      if (host == null) {
        return;
      }
      indexes.forEach((element, index) -> {
        if (element.ghost()) {
          slots.get(index).set(element.read(host, names.get(element)));
        }
      });
    }

    public boolean ghost(final SlotElement element, final net.minecraft.world.entity.player.Player player, final ItemStack carried) {
      final Integer index = indexes.get(element);
      // The checks short-circuit, so element.accept is reached only for a registered, active ghost
      // slot while a host is present.
      return host != null && element.ghost() && index != null
        && index < slots.size() && slots.get(index).isActive()
        && element.accept(host, names.get(element), player, carried);
    }

    public String inventory(final SlotElement element) {
      // Throws NullPointerException with this message for an element that was never registered.
      return Objects.requireNonNull(names.get(element), "Element has no inventory binding");
    }

    public ItemStack hint(final SlotElement element) {
      // Returns a copy of the hint stack, so changes made by the caller do not reach the stack
      // that hint returned.
      return element.hint(host, names.get(element)).copy();
    }
  }

  /**
   * The text measure is unused; the size comes only from the slot grid.
   */
  @Override public int[] measure(final zone.moddev.mc.lib.gui.layout.TextMeasure measure) {
    return dimensions();
  }

  @Override public Map<Element, Rect> childLayout(final Rect parent, final zone.moddev.mc.lib.gui.layout.TextMeasure measure) {
    final java.util.IdentityHashMap<Element, Rect> result = new java.util.IdentityHashMap<>();
    // Child rectangles are relative to the grid origin, parent is unused, and unlike slotBounds
    // the slot offsets are not applied.
    positions().forEach((child, rect) -> result.put(child, rect));
    return result;
  }

  @Override
  public Common common() {
    return common;
  }

  @Override
  public String inventory() {
    return inventory;
  }

  public int columns() {
    return columns;
  }

  public int spacing() {
    return spacing;
  }

  @Override
  public List<Element> children() {
    return children;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass()) return false;

    InventoryElement that = (InventoryElement) object;
    // Equality and hashCode both cover all six fields, including selectionColor.
    return selectionColor == that.selectionColor && Objects.equals(common, that.common) && Objects.equals(inventory, that.inventory) && Objects.equals(columns, that.columns) && Objects.equals(spacing, that.spacing) && Objects.equals(children, that.children);
  }

  @Override
  public int hashCode() {
    int result = Objects.hashCode(common);
    result = 31 * result + Objects.hashCode(inventory);
    result = 31 * result + Objects.hashCode(columns);
    result = 31 * result + Objects.hashCode(spacing);
    result = 31 * result + Objects.hashCode(children);
    result = 31 * result + Integer.hashCode(selectionColor);
    return result;
  }

  @Override
  public String toString() {
    return "InventoryElement[" +
      "common=" + common +
      ", inventory=" + inventory +
      ", columns=" + columns +
      ", spacing=" + spacing +
      ", children=" + children +
      ", selectionColor=" + selectionColor +
      ']';
  }
}
