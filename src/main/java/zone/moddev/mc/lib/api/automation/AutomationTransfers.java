/*
 * Runs the automated movement of items, fluids and energy between an automation inventory's
 * resource groups and the blocks around it. Each resource type has one registered Transport. tick
 * visits every group and addon slot, reserves energy for a batch, calls move, and refunds the
 * unused part. Anything already extracted but not yet inserted stays in that slot's transfer state
 * tag, along with the direction, cost, batch and face. While it stays there, later ticks only try
 * to deliver it. recovery pulls that staged payload back out of a state tag.
 */
package zone.moddev.mc.lib.api.automation;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import zone.moddev.mc.lib.api.capabilities.EnergyBuffer;
import zone.moddev.mc.lib.api.capabilities.IoMode;
import zone.moddev.mc.lib.api.capabilities.RelativeFace;
import zone.moddev.mc.lib.api.capabilities.Transfer;

/**
 * Static registry and driver that cannot be instantiated.
 */
public final class AutomationTransfers {

	/**
	 * Moves one resource kind between handlers. Extracted resources are staged in the escrow tag
	 * until they have been delivered, so nothing is lost when the target only takes part of them.
	 */
	public interface Transport<T> {
		/**
		 * Capability looked up on the neighbouring block for this resource kind.
		 */
		BlockCapability<T, Direction> capability();
		/**
		 * The default reports pending if any of the three kinds' keys is present, not just this
		 * transport's key.
		 */
		default boolean pending(CompoundTag state) { return state.contains("item") || state.contains("fluid") || state.contains("energy"); }
		/**
		 * Returns the amount actually inserted into the target during this call. Whatever is
		 * extracted but not inserted stays in the escrow.
		 */
		int move(T from, T to, int max, Predicate<Object> filter, CompoundTag escrow, HolderLookup.Provider registries);
		int deliver(T to, int max, CompoundTag escrow, HolderLookup.Provider registries);
		/**
		 * Returns a copy of the whole escrow when something is pending, otherwise an empty tag.
		 */
		default CompoundTag recovery(CompoundTag escrow) { return pending(escrow) ? escrow.copy() : new CompoundTag(); }
	}

	/**
	 * Keys are compared by identity, so lookups must use the same ResourceType instance that was
	 * registered. Only register is synchronized.
	 */
	private static final Map<ResourceType<?>, Transport<?>> TRANSPORTS = new IdentityHashMap<>();

	static {
		register(ResourceType.ITEMS, new Transport<>() {
			@Override public BlockCapability<IItemHandler, Direction> capability() { return Capabilities.ItemHandler.BLOCK; }
			@Override public int move(IItemHandler from, IItemHandler to, int max, Predicate<Object> filter, CompoundTag escrow, HolderLookup.Provider registries) {
				// A missing key gives an empty compound, which parses to an empty stack, so a
				// fresh escrow starts a new search.
				ItemStack staged = ItemStack.parseOptional(registries, escrow.getCompound("item"));
				if (staged.isEmpty()) {
					// The slot search resumes where the last one ended. With cursor 5 and 3 slots
					// it tries slots 2, 0, then 1.
					int start = escrow.getInt("cursor");
					for (int n = 0; n < from.getSlots(); n++) {
						int slot = Math.floorMod(start + n, from.getSlots());
						ItemStack offered = from.extractItem(slot, max, true);
						if (offered.isEmpty() || !filter.test(offered)) continue;
						// Accepted is the offer minus the simulated remainder. For example, 16
						// offered with 6 left over means 10 accepted.
						int accepted = offered.getCount() - Transfer.insert(to, offered, true).getCount();
						if (accepted <= 0) continue;
						staged = from.extractItem(slot, Math.min(max, accepted), false);
						// The cursor is not wrapped here because floorMod wraps it on the next
						// search.
						escrow.putInt("cursor", slot + 1);
						break;
					}
				}
				if (staged.isEmpty()) return 0;
				// The stack is stored before deliver, which re-reads it from the escrow. Anything
				// the target refuses therefore stays staged.
				escrow.put("item", staged.saveOptional(registries));
				return deliver(to, max, escrow, registries);
			}
			@Override public int deliver(IItemHandler to, int max, CompoundTag escrow, HolderLookup.Provider registries) {
				ItemStack staged = ItemStack.parseOptional(registries, escrow.getCompound("item"));
				if (staged.isEmpty()) return 0;
				// Example: with 20 staged and max 8, it offers 8. If the target takes 5, 15 are
				// saved back.
				ItemStack offered = staged.copyWithCount(Math.min(max, staged.getCount()));
				int delivered = offered.getCount() - Transfer.insert(to, offered, false).getCount();
				staged.shrink(delivered);
				if (staged.isEmpty()) escrow.remove("item");
				else escrow.put("item", staged.saveOptional(registries));
				return delivered;
			}
			// Recovery returns only the item entry, never the cursor.
			@Override public CompoundTag recovery(CompoundTag escrow) { return AutomationTransfers.payload("item", escrow); }
		});
		register(ResourceType.FLUIDS, new Transport<>() {
			@Override public BlockCapability<IFluidHandler, Direction> capability() { return Capabilities.FluidHandler.BLOCK; }
			@Override public int move(IFluidHandler from, IFluidHandler to, int max, Predicate<Object> filter, CompoundTag escrow, HolderLookup.Provider registries) {
				FluidStack staged = FluidStack.parseOptional(registries, escrow.getCompound("fluid"));
				if (staged.isEmpty()) {
					int start = escrow.getInt("cursor");
					for (int n = 0; n < from.getTanks(); n++) {
						int tank = Math.floorMod(start + n, from.getTanks());
						// The stack is copied because stacks returned by the handler must not be
						// modified, and setAmount follows.
						FluidStack candidate = from.getFluidInTank(tank).copy();
						if (candidate.isEmpty() || !filter.test(candidate)) continue;
						candidate.setAmount(Math.min(max, candidate.getAmount()));
						FluidStack offered = from.drain(candidate, IFluidHandler.FluidAction.SIMULATE);
						int accepted = to.fill(offered, IFluidHandler.FluidAction.SIMULATE);
						if (accepted <= 0) continue;
						// Drains only what both the batch limit and the simulated fill allow.
						offered.setAmount(Math.min(max, accepted));
						staged = from.drain(offered, IFluidHandler.FluidAction.EXECUTE);
						escrow.putInt("cursor", tank + 1);
						break;
					}
				}
				if (staged.isEmpty()) return 0;
				escrow.put("fluid", staged.save(registries));
				return deliver(to, max, escrow, registries);
			}
			@Override public int deliver(IFluidHandler to, int max, CompoundTag escrow, HolderLookup.Provider registries) {
				FluidStack staged = FluidStack.parseOptional(registries, escrow.getCompound("fluid"));
				if (staged.isEmpty()) return 0;
				FluidStack offered = staged.copy();
				offered.setAmount(Math.min(max, staged.getAmount()));
				// fill returns the amount taken, and that amount is subtracted from the staged
				// stack.
				int delivered = to.fill(offered, IFluidHandler.FluidAction.EXECUTE);
				staged.shrink(delivered);
				if (staged.isEmpty()) escrow.remove("fluid");
				else escrow.put("fluid", staged.save(registries));
				return delivered;
			}
			@Override public CompoundTag recovery(CompoundTag escrow) { return AutomationTransfers.payload("fluid", escrow); }
		});
		register(ResourceType.ENERGY, new Transport<>() {
			@Override public BlockCapability<IEnergyStorage, Direction> capability() { return Capabilities.EnergyStorage.BLOCK; }
			@Override public int move(IEnergyStorage from, IEnergyStorage to, int max, Predicate<Object> filter, CompoundTag escrow, HolderLookup.Provider registries) {
				// A missing key reads as 0, which means nothing is staged.
				int staged = escrow.getInt("energy");
				if (staged == 0) {
					int offered = from.extractEnergy(max, true);
					int accepted = to.receiveEnergy(offered, true);
					// Energy is really extracted only when the target would accept some. Otherwise
					// staged stays 0.
					if (accepted > 0) staged = from.extractEnergy(Math.min(max, accepted), false);
				}
				// The key is written even when it is 0. deliver then sees 0 == 0 and removes it.
				escrow.putInt("energy", staged);
				return deliver(to, max, escrow, registries);
			}
			@Override public int deliver(IEnergyStorage to, int max, CompoundTag escrow, HolderLookup.Provider registries) {
				int staged = escrow.getInt("energy");
				// Example: 100 staged, max 40, target takes 30. That leaves 70 staged.
				int delivered = to.receiveEnergy(Math.min(max, staged), false);
				if (staged == delivered) escrow.remove("energy");
				else escrow.putInt("energy", staged - delivered);
				return delivered;
			}
			@Override public CompoundTag recovery(CompoundTag escrow) {
				// Zero or missing energy recovers as an empty tag.
				return escrow.getInt("energy") > 0 ? AutomationTransfers.payload("energy", escrow) : new CompoundTag();
			}
		});
	}

	/**
	 * Registering a type twice throws. This keeps each ResourceType's T matched to its transport,
	 * which makes the casts elsewhere hold.
	 */
	public static synchronized <T> void register(ResourceType<T> type, Transport<T> transport) {
		if (TRANSPORTS.putIfAbsent(type, transport) != null) throw new IllegalArgumentException("Duplicate transport");
	}

	@SuppressWarnings("unchecked")
	public static <T> Optional<Transport<T>> transport(ResourceType<T> type) { return Optional.ofNullable((Transport<T>) TRANSPORTS.get(type)); }

	private AutomationTransfers() {
	}

	/**
	 * Copies only the given key. If the key is absent, the result is an empty tag.
	 */
	private static CompoundTag payload(String key, CompoundTag escrow) {
		CompoundTag payload = new CompoundTag();
		if (escrow.contains(key)) payload.put(key, escrow.get(key).copy());
		return payload;
	}

	/**
	 * When the type has no transport, or an IllegalArgumentException occurs during lookup, the
	 * state is returned copied unchanged.
	 */
	public static CompoundTag recovery(String type, CompoundTag state) {
		try {
			Transport<?> transport = TRANSPORTS.get(ResourceType.require(ResourceLocation.parse(type)));
			return transport == null ? state.copy() : transport.recovery(state);
		} catch (IllegalArgumentException unknown) {
			return state.copy();
		}
	}

	@SuppressWarnings("unchecked")
	private static boolean pending(ResourceType<?> type, CompoundTag state) {
		Transport<Object> transport = (Transport<Object>) TRANSPORTS.get(type);
		return transport != null && transport.pending(state);
	}

	public static void tick(AutomationInventory inventory, EnergyBuffer power) {
		Level level = inventory.owner().getLevel();
		// Transfers run only on the server side of a loaded level.
		if (level == null || level.isClientSide) return;
		inventory.revalidate();
		inventory.recover(null);
		inventory.settleRefund(power);
		// each group has four addon slots
		int total = inventory.groups().size() * 4;
		if (total == 0) return;
		// The starting slot rotates with game time. With 8 slots at time 13 the order is 5, 6, 7,
		// 0 through 4. Index 5 is group 1, slot 1.
		int start = Math.floorMod(level.getGameTime(), total);
		for (int n = 0; n < total; n++) {
			int index = (start + n) % total;
			int g = index / 4, c = index % 4;
			ResourceGroup<?> group = inventory.group(g);
			ItemStack stack = inventory.addon(g, c);
			InventoryAddon addon = stack.getCapability(AddonCapabilities.ADDON);
			CompoundTag state = inventory.existingTransferState(group.id(), c);
			// State is only read here. A tag is created at the transferState call below, and only
			// when the slot will run.
			boolean pending = state != null && pending(group.type(), state);
			AddonSpec spec = addon == null ? null : addon.specification(stack);
			// A pending slot keeps running even if its addon was removed or now rejects the group,
			// so staged resources still get delivered.
			if (!pending && (spec == null || !spec.accepts(group))) continue;
			if (state == null) state = inventory.transferState(group.id(), c);
			// Pending transfers reuse the cost and batch recorded when they started.
			long cost = pending ? state.getLong("cost") : spec.energyPerUnit();
			int batch = pending ? state.getInt("batch") : spec.batch();
			// The index offset spreads slots that share an interval. With interval 4, time 10 and
			// index 2, (10+2) mod 4 is 0, so the slot runs.
			if (!pending && Math.floorMod(level.getGameTime() + index, spec.interval()) != 0) continue;
			// Zero cost allows the full batch. Otherwise max is limited by stored / cost, and with
			// no buffer it is 0. Example: batch 16, cost 10, 55 stored gives 5.
			int max = (int) Math.min(batch, cost == 0 ? batch : power == null ? 0 : power.stored() / cost);
			if (max <= 0) continue;
			ItemStack filter = inventory.filter(g, c);
			InventoryFilter predicate = filter.getCapability(AddonCapabilities.FILTER);
			// A new transfer is skipped when a filter item is present but has no filter capability
			// or the addon refuses it.
			if (!pending && !filter.isEmpty() && (predicate == null || !addon.acceptsFilter(stack, filter))) continue;
			// With no predicate, every value passes.
			var accepts = (Predicate<Object>) value -> predicate == null || predicate.matches(filter, value, level.registryAccess());
			int first = state.getInt("face");
			boolean both = !pending && spec.direction() == IoMode.BOTH;
			// In BOTH mode each face is tried twice. Because f changes parity, the two attempts on
			// a face use opposite directions.
			for (int f = 0; f < (both ? 12 : 6); f++) {
				int face = Math.floorMod(first + f / (both ? 2 : 1), 6);
				Direction direction = group.world(RelativeFace.values()[face]);
				boolean input = pending ? state.getBoolean("input") : (both ? ((level.getGameTime() / spec.interval() + index + f) & 1L) == 0 : spec.direction().canInsert());
				// A pending input goes into the group's own port, so face mode and neighbour
				// checks do not apply to it.
				if (!pending || !input) {
					if (input ? !group.mode(direction).canInsert() : !group.mode(direction).canExtract()) continue;
				}
				var transport = TRANSPORTS.get(group.type());
				if (transport == null || (!pending || !input) && inventory.neighbour(transport.capability(), direction) == null) continue;
				if (!pending) {
					// Parameters are recorded before moving so a partial delivery resumes with the
					// same direction, cost and batch.
					state.putBoolean("input", input); state.putLong("cost", cost); state.putInt("batch", batch); state.putInt("face", face);
				}
				long reserved = cost * max;
				// The full batch cost is reserved up front. If the reservation fails, this slot
				// stops for the tick.
				if (reserved > 0 && (power == null || !power.reserve(reserved))) break;
				int moved;
				try {
					moved = move(group, inventory, direction, input, pending, max, accepts, state);
				} catch (RuntimeException failure) {
					// On failure the whole reservation is returned before the exception is
					// rethrown.
					inventory.refund(power, reserved);
					inventory.owner().setChanged();
					throw failure;
				}
				// Only moved units are charged. Example: cost 10, max 5 reserves 50. If 3 move, 20
				// is refunded.
				inventory.refund(power, reserved - cost * moved);
				inventory.owner().setChanged();
				// Stops after progress, after any pending-input attempt, or when a new move left
				// something staged.
				if (moved > 0 || pending && input || !pending && pending(group.type(), state)) {
					// The face advances only once nothing is pending, so staged resources resume
					// from the same face.
					if (!pending(group.type(), state)) state.putInt("face", (face + 1) % 6);
					break;
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> int move(ResourceGroup<T> group, AutomationInventory inventory, Direction direction, boolean input, boolean pending, int max, Predicate<Object> filter, CompoundTag escrow) {
		Transport<T> transport = (Transport<T>) TRANSPORTS.get(group.type());
		if (transport == null) return 0;
		Level level = inventory.owner().getLevel();
		// A pending input delivers into the group's port with a null direction, without touching
		// the neighbour.
		if (pending && input) return transport.deliver(group.port(null), max, escrow, level.registryAccess());
		T neighbour = inventory.neighbour(transport.capability(), direction);
		if (neighbour == null) return 0;
		if (pending) return transport.deliver(neighbour, max, escrow, level.registryAccess());
		T local = group.port(direction);
		// Input pulls from the neighbour into the local port. Output pushes the other way.
		return transport.move(input ? neighbour : local, input ? local : neighbour, max, filter, escrow, level.registryAccess());
	}
}
