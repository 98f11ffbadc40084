/*
 * Builds a snapshot of a player's Curios slots for the equipped-container screen. One pass over
 * the Curios slot groups, sorted by slot order, collects worn item containers from the configured
 * container slots and, for each visible group, a functional and a cosmetic entry per slot index.
 * The entries are exposed through one described item handler whose key is a topology string of
 * every slot seen. The handler reads the entry list captured at discovery, but it checks slot
 * activity against the live Curios inventory on each call.
 */
package zone.moddev.mc.lib.compat.curios;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.ISlotType;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

import zone.moddev.mc.lib.MMDLibConfig;
import zone.moddev.mc.lib.gui.runtime.ContainerPolicy;
import zone.moddev.mc.lib.gui.runtime.EquippedContainers;

/** Curios equipment slots and worn item containers, the latter keyed as `&lt;slot&gt;:&lt;index&gt;`. */
public final class CuriosEquipment {
	private CuriosEquipment() {}

	/**
	 * Binds one screen slot to its Curios stack handler and to the index inside it; handler is
	 * null only for cosmetic entries of groups without cosmetic stacks, and those entries are
	 * never available.
	 */
	private record Entry(EquippedContainers.SlotInfo info, IItemHandler handler, boolean active, boolean render) {}

	private static Component text(final String name) {
		return Component.translatable("screen.mmdlib.curios." + name);
	}

	/**
	 * Fixes the screen's title, empty-slot icon, accent colour and the translated labels for its
	 * column headers, toggle, store and column tooltips.
	 */
	public static EquippedContainers.Presentation presentation() {
		return new EquippedContainers.Presentation(
				text("title"), Optional.of(ResourceLocation.parse("curios:slot/empty_curio_slot")), 0xA6A0CA,
				List.of(text("equipment"), text("functional.short"), text("cosmetic.short")),
				List.of(text("toggle")), List.of(text("store")), List.of(text("columns"), text("store")));
	}

	private static EquippedContainers.SlotInfo describe(
			final String identifier, final int index, final boolean cosmetic, final boolean available,
			final ResourceLocation icon) {
		final MutableComponent name = Component.translatableWithFallback(
				"curios.identifier." + identifier, identifier);
		// Only the first index stays unnumbered, so index 0 of "ring" reads "ring" and index 1
		// reads "ring 2".
		if (index > 0) name.append(" " + (index + 1));
		// Cosmetic entries get an empty label, and the tooltip pairs the slot name with an
		// unavailable, cosmetic or functional status line.
		return new EquippedContainers.SlotInfo(identifier, index, cosmetic, available, icon,
				cosmetic ? Component.empty() : name,
				List.of(name, text(!available ? "unavailable" : cosmetic ? "cosmetic" : "functional")),
				Component.literal("-"));
	}

	public static List<EquippedContainers.Source> find(final Player player, final ItemStack identity) {
		return discover(player, identity).equipment();
	}

	public static EquippedContainers.Snapshot discover(final Player player, final ItemStack identity) {
		// A linked set keeps the configured order of container slot names and drops repeated
		// names, which later fixes the order of the backpack list.
		final var containerSlots = new LinkedHashSet<>(MMDLibConfig.CONTAINER_SLOTS.get());
		final var containers = new HashMap<String, List<EquippedContainers.Source>>();
		final var entries = new ArrayList<Entry>();
		final var topology = new StringBuilder();

		CuriosApi.getCuriosInventory(player).ifPresent(inventory -> {
			final var groups = new ArrayList<>(inventory.getCurios().entrySet());
			// Groups sort by their slot type's order, with unknown types placed at 1000, and ties
			// sort by identifier, so the entry order and the topology string stay stable between
			// calls.
			groups.sort(Comparator.<Map.Entry<String, ICurioStacksHandler>>comparingInt(group -> CuriosApi.getSlot(group.getKey(), player.level())
					.map(ISlotType::getOrder).orElse(1000)).thenComparing(Map.Entry::getKey));

			for (final var group : groups) {
				final var stacks = group.getValue();

				if (containerSlots.contains(group.getKey())) {
					final var found = new ArrayList<EquippedContainers.Source>();
					// Each container slot group yields at most 16 sources, and a worn item only
					// counts when its item handler has between 1 and 4096 slots.
					for (int index = 0; index < stacks.getStacks().getSlots() && found.size() < 16; index++) {
						final var stack = stacks.getStacks().getStackInSlot(index);
						// Empty stacks and inactive slots are skipped, so a container in a
						// disabled slot does not appear as a backpack.
						if (stack.isEmpty() || !inventory.isSlotActive(group.getKey(), index)) continue;
						final var storage = stack.getCapability(Capabilities.ItemHandler.ITEM);
						if (storage != null && storage.getSlots() > 0 && storage.getSlots() <= 4096) {
							found.add(new EquippedContainers.Source(group.getKey() + ":" + index, stack, storage));
						}
					}
					// The group is recorded even when nothing was found, and that empty list then
					// adds no backpacks.
					containers.put(group.getKey(), found);
				}

				// Hidden groups can still contribute backpacks above, but they add no equipment
				// entries.
				if (!stacks.isVisible()) continue;
				final var type = CuriosApi.getSlot(group.getKey(), player.level());
				final var icon = type.map(ISlotType::getIcon).orElse(ResourceLocation.parse("curios:slot/empty_curio_slot"));
				// Each index adds two entries, so the loop stops before the total could pass 4096:
				// at 4094 entries it adds one more pair, and at 4096 it stops.
				for (int index = 0; index < stacks.getStacks().getSlots() && entries.size() + 2 <= 4096; index++) {
					// An index has a cosmetic slot only when the group has cosmetic stacks and the
					// index lies within them.
					final boolean cosmetic = stacks.hasCosmetic() && index < stacks.getCosmeticStacks().getSlots();
					final boolean active = inventory.isSlotActive(group.getKey(), index);
					// A missing render flag counts as rendering, so an index past the end of the
					// renders list is treated as visible.
					final boolean render = index >= stacks.getRenders().size() || stacks.getRenders().get(index);
					entries.add(new Entry(describe(group.getKey(), index, false, active, icon), stacks.getStacks(), active, render));
					entries.add(new Entry(describe(group.getKey(), index, true, cosmetic && active,
							ResourceLocation.parse("curios:slot/empty_cosmetic_slot")),
							cosmetic ? stacks.getCosmeticStacks() : null, active, true));
					// Each slot adds a segment such as "ring:1:true;", and the joined string
					// becomes the equipment source key, so any change in the slot layout changes
					// the key.
					topology.append(group.getKey()).append(':').append(index).append(':').append(cosmetic).append(';');
				}
			}
		});

		// Backpacks follow the configured slot order and are capped at 16 across all groups.
		final var backpacks = containerSlots.stream()
				.flatMap(name -> containers.getOrDefault(name, List.of()).stream())
				.limit(16)
				.toList();
		// With no visible slots, the snapshot has backpacks but no equipment source.
		if (entries.isEmpty()) return new EquippedContainers.Snapshot(backpacks, List.of());
		final EquippedContainers.DescribedHandler handler = new EquippedContainers.DescribedHandler() {
			private boolean valid(final int slot) {
				if (slot < 0 || slot >= entries.size()) return false;
				final var entry = entries.get(slot);
				// Availability from discovery must still hold, the index must fit the handler's
				// current size, and the live Curios inventory must still report the slot active;
				// with no Curios inventory the slot is invalid.
				return entry.info.available() && entry.info.index() < entry.handler.getSlots()
						&& CuriosApi.getCuriosInventory(player)
								.map(inventory -> inventory.isSlotActive(entry.info.identifier(), entry.info.index()))
								.orElse(false);
			}

			@Override public int getSlots() { return entries.size(); }
			@Override public EquippedContainers.SlotInfo describe(final int slot) { return entries.get(slot).info; }
			// Invalid slots read as empty; the screen index is mapped back to the index inside the
			// group's Curios stack handler.
			@Override public ItemStack getStackInSlot(final int slot) { return valid(slot) ? entries.get(slot).handler.getStackInSlot(describe(slot).index()) : ItemStack.EMPTY; }
			@Override public int getSlotLimit(final int slot) { return valid(slot) ? entries.get(slot).handler.getSlotLimit(describe(slot).index()) : 0; }
			@Override public boolean isItemValid(final int slot, final ItemStack stack) { return valid(slot) && entries.get(slot).handler.isItemValid(describe(slot).index(), stack); }

			@Override
			public ItemStack extractItem(final int slot, final int amount, final boolean simulate) {
				return valid(slot) ? entries.get(slot).handler.extractItem(describe(slot).index(), amount, simulate) : ItemStack.EMPTY;
			}

			@Override
			public ItemStack insertItem(final int slot, final ItemStack stack, final boolean simulate) {
				// A rejected insert returns the whole input stack, which tells the caller nothing
				// was taken.
				if (!valid(slot)) return stack;
				final var entry = entries.get(slot);
				final var result = entry.handler.insertItem(entry.info.index(), stack, simulate);
				// The Curios equip hook runs only for a real insert that took at least one item
				// into an active functional slot, so simulations, refusals and cosmetic slots do
				// not trigger it.
				if (!simulate && result.getCount() < stack.getCount() && entry.active && !entry.info.cosmetic()) {
					final var context = new SlotContext(entry.info.identifier(), player, entry.info.index(), false, entry.render);
					CuriosApi.getCurio(stack).ifPresent(curio -> curio.onEquipFromUse(context));
				}
				return result;
			}
		};
		// The whole Curios inventory becomes one equipment source, keyed by the topology string
		// and carrying the caller's identity stack.
		return new EquippedContainers.Snapshot(backpacks, List.of(new EquippedContainers.Source(topology.toString(), identity, handler,
				presentation(), "curios", ContainerPolicy.EQUIPMENT)));
	}
}
