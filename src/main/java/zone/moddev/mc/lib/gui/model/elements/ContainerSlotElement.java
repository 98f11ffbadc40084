/*
 * An item slot whose label, icon, availability, placeholder and extra tooltip rows come from an
 * optional slot description. With no description it falls back to an empty label and placeholder,
 * counts as available, and adds no tooltip rows. The two-argument constructor builds a default
 * appearance and makes icon() follow the description. The three-argument constructor takes the
 * caller's appearance and keeps the base icon. Display values carry a stack plus a selected flag
 * and are unwrapped to the stack before the base class sees them.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.SlotKind;
import zone.moddev.mc.lib.gui.model.SlotSize;
import zone.moddev.mc.lib.gui.model.TooltipContext;
import zone.moddev.mc.lib.gui.runtime.EquippedContainers;

/**
 * Slot injected by an equipped container producer.
 */
public class ContainerSlotElement extends ItemSlotElement {
	private final Optional<EquippedContainers.SlotInfo> description;
	/**
	 * True only through the default-appearance constructor, where icon() reads the description
	 * instead of the appearance.
	 */
	private final boolean describedIcon;

	public record Display(ItemStack contents, boolean selected) {
		public Display {
			// The stack is copied on the way in and again in contents(), so neither the caller's
			// stack nor a returned one can change the record.
			contents = contents.copy();
		}

		@Override
		public ItemStack contents() {
			return contents.copy();
		}
	}

	@Override
	public Object displayValue(Object value) {
		// Any other value type passes to the base class unchanged.
		return value instanceof Display display ? display.contents() : super.displayValue(value);
	}

	public ContainerSlotElement(int index, Optional<EquippedContainers.SlotInfo> description) {
		this(index, description, new Appearance(SlotSize.NORMAL, Optional.empty(),
				description.map(EquippedContainers.SlotInfo::icon), ResourceLocation.parse("mmdlib:slot"), 0.42F,
				Optional.of(InventoryMenu.BLOCK_ATLAS)), true);
	}

	public ContainerSlotElement(int index, Optional<EquippedContainers.SlotInfo> description,
							   Appearance appearance) {
		this(index, description, appearance, false);
	}

	private ContainerSlotElement(int index, Optional<EquippedContainers.SlotInfo> description,
								 Appearance appearance, boolean describedIcon) {
		super(Common.empty(), index, SlotKind.NORMAL, appearance);
		// Absence must be an empty Optional; null is rejected here.
		this.description = Objects.requireNonNull(description);
		this.describedIcon = describedIcon;
	}

	public Optional<EquippedContainers.SlotInfo> description() {
		return description;
	}

	@Override
	public Component cellLabel() {
		return description().map(EquippedContainers.SlotInfo::label).orElseGet(Component::empty);
	}

	@Override
	public Optional<ResourceLocation> icon() {
		return describedIcon ? description().map(EquippedContainers.SlotInfo::icon) : super.icon();
	}

	public boolean available() {
		return description().map(EquippedContainers.SlotInfo::available).orElse(true);
	}

	public Component placeholder() {
		return description().map(EquippedContainers.SlotInfo::placeholder).orElseGet(Component::empty);
	}

	@Override
	public void render(Painter painter, ItemStack contents, ItemStack hint) {
		// An unavailable slot skips the base rendering entirely.
		if (available()) super.render(painter, contents, hint);
	}

	@Override
	public void appendTooltip(TooltipContext context, List<Component> rows) {
		super.appendTooltip(context, rows);
		// Description rows go after the base rows.
		description().ifPresent(info -> rows.addAll(info.tooltip()));
	}
}
