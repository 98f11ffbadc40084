/*
 * Builds a slot that only displays a selection and changes that selection through an element
 * action. SELECT_GHOST carries an ItemStack payload, which may be empty under the optional codec.
 * Its handler passes the payload to the menu's InventoryAccess.ghost only when the target element
 * is a SlotElement reporting ghost(). Both createSlot methods return a slot backed by its own
 * one-item SimpleContainer that refuses placing and pickup. Because of that, carried items never
 * move through it.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import zone.moddev.mc.lib.gui.ElementAction;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.SlotKind;
import zone.moddev.mc.lib.gui.runtime.component.InventoryAccess;

/** Filtered container surface that edits selection state rather than moving carried items. */
public record GhostSlotElement(
    Common common,
    int index,
    SlotElement.Appearance appearance) implements SlotElement {
  /**
   * The handler answers false without touching inventory when the action's element is not a ghost
   * slot.
   */
  public static final ElementAction<ItemStack> SELECT_GHOST = new ElementAction<>(
      ResourceLocation.parse("mmdlib:ghost_selection"),
      StreamCodec.of(
          (RegistryFriendlyByteBuf buffer, ItemStack payload) ->
              ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, payload),
          (RegistryFriendlyByteBuf buffer) -> ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer)),
      4096,
      (action, payload) -> action.element() instanceof SlotElement slot
          && slot.ghost()
          && action.menu().components().requireCapability(InventoryAccess.class)
              .ghost(slot, action.player(), payload));

  /**
   * The compact constructor rejects a null common or appearance.
   */
  public GhostSlotElement {
    Objects.requireNonNull(common);
    Objects.requireNonNull(appearance);
  }

  @Override
  public SlotKind kind() { return SlotKind.GHOST; }

  @Override
  public Slot createSlot(
      final IItemHandlerModifiable storage,
      final int containerIndex,
      final Rect bounds,
      final BooleanSupplier active,
      final BooleanSupplier interacting,
      final Runnable changed) {
    // A ghost slot only displays its selection; it never accepts or yields items.
    return createSlot(bounds, active);
  }

  /**
   * The slot is placed at the item position derived from bounds and stores nothing in the host
   * storage. active is re-evaluated on every isActive call, so visibility follows the supplier's
   * current value.
   */
  public Slot createSlot(final Rect bounds, final BooleanSupplier active) {
    final int[] position = itemPosition(bounds);
    return new Slot(new SimpleContainer(1), 0, position[0], position[1]) {
      @Override
      public boolean mayPlace(final ItemStack stack) { return false; }

      @Override
      public boolean mayPickup(final Player player) { return false; }

      @Override
      public boolean isActive() { return active.getAsBoolean(); }
    };
  }
}
