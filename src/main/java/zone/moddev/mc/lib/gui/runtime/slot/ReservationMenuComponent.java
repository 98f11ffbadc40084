/*
 * Publishes reservation plans for slots, and for tanks when a fluid storage is given, through two
 * synced fields. snapshot collects the plan of each slot entry that syncs reservations and of each
 * tank whose plan is not none. applied runs only on instances built for the client: it pushes each
 * received slot plan into its adapter slot, using NONE for absent slots, and keeps tank plans for
 * tankPlan lookups. The codecs bound map size and keys, so a malformed packet fails while
 * decoding.
 */
package zone.moddev.mc.lib.gui.runtime.slot;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import zone.moddev.mc.lib.api.capabilities.FluidStorage;
import zone.moddev.mc.lib.gui.runtime.component.ComponentSnapshot;
import zone.moddev.mc.lib.gui.runtime.component.ComponentStateView;
import zone.moddev.mc.lib.gui.runtime.component.ComponentSync;
import zone.moddev.mc.lib.gui.runtime.component.MenuSnapshot;
import zone.moddev.mc.lib.machine.ingredient.FluidAmount;
import zone.moddev.mc.lib.machine.inventory.SlotPlan;
import zone.moddev.mc.lib.machine.inventory.TankPlan;

/** Synchronizes reserved item and fluid plans to the client. */
public final class ReservationMenuComponent implements MenuSnapshot {
    /**
     * Slot and tank keys must lie in [0, MAX_SLOTS), and a map holds at most MAX_SLOTS entries.
     */
    private static final int MAX_SLOTS = Short.MAX_VALUE;

    public static final ComponentSync<Map<Integer, SlotPlan>> PLANS = new ComponentSync<>(
            ResourceLocation.parse("mmdlib:reservation_plans"), 1,
            StreamCodec.of((RegistryFriendlyByteBuf buffer, Map<Integer, SlotPlan> plans) -> {
                buffer.writeVarInt(plans.size());
                // Written through a TreeMap so entries go out in ascending slot order, giving the
                // same bytes for equal maps.
                new TreeMap<>(plans).forEach((slot, plan) -> {
                    buffer.writeVarInt(slot); buffer.writeVarInt(plan.take());
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, plan.add());
                });
            }, (RegistryFriendlyByteBuf buffer) -> {
                int count = buffer.readVarInt();
                // Count, key range, duplicate keys and negative take counts are all checked while
                // reading, so a bad packet throws before any result is returned.
                if (count < 0 || count > MAX_SLOTS) throw new IllegalArgumentException("Too many reservation plans");
                HashMap<Integer, SlotPlan> plans = new HashMap<>();
                for (int index = 0; index < count; index++) {
                    int slot = buffer.readVarInt();
                    if (slot < 0 || slot >= MAX_SLOTS || plans.containsKey(slot))
                        throw new IllegalArgumentException("Invalid reservation slot: " + slot);
                    int take = buffer.readVarInt();
                    if (take < 0) throw new IllegalArgumentException("Negative reserved input count");
                    plans.put(slot, new SlotPlan(take, ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer)));
                }
                return Map.copyOf(plans);
            }), 64 * 1024, Map::of,
            plans -> plans.size() <= MAX_SLOTS && plans.entrySet().stream()
                    .allMatch(entry -> entry.getKey() != null && entry.getKey() >= 0
                            && entry.getKey() < MAX_SLOTS && entry.getValue() != null));
    /**
     * Tank plans use the stock map codec capped at MAX_SLOTS entries, decoded into a LinkedHashMap
     * that keeps the order written.
     */
    public static final ComponentSync<Map<Integer, TankPlan>> TANK_PLANS = new ComponentSync<>(
            ResourceLocation.parse("mmdlib:tank_reservation_plans"), 1,
            ByteBufCodecs.map(LinkedHashMap::new,
                    ByteBufCodecs.VAR_INT,
                    StreamCodec.of((RegistryFriendlyByteBuf buffer, TankPlan plan) -> {
                        buffer.writeVarInt(plan.take());
                        FluidAmount.STREAM_CODEC.encode(buffer, plan.add());
                    }, (RegistryFriendlyByteBuf buffer) -> new TankPlan(buffer.readVarInt(),
                            FluidAmount.STREAM_CODEC.decode(buffer))), MAX_SLOTS),
            64 * 1024, Map::of,
            plans -> plans.size() <= MAX_SLOTS && plans.entrySet().stream()
                    .allMatch(entry -> entry.getKey() >= 0
                            && entry.getKey() < MAX_SLOTS && entry.getValue() != null));

    private final MenuSlots slots;
    private final boolean client;
    private final FluidStorage fluids;
    /**
     * The last applied tank plans. This stays empty on server-built instances and when no fluid
     * storage was given.
     */
    private Map<Integer, TankPlan> tankPlans = Map.of();

    public ReservationMenuComponent(MenuSlots slots, boolean client) {
        this(slots, client, null);
    }

    public ReservationMenuComponent(MenuSlots slots, boolean client, FluidStorage fluids) {
        this.slots = Objects.requireNonNull(slots); this.client = client; this.fluids = fluids;
    }

    @Override public void snapshot(ComponentSnapshot values) {
        HashMap<Integer, SlotPlan> plans = new HashMap<>();
        for (MenuSlots.Entry entry : slots.entries()) {
            // Keys are native slot indices, which MenuSlots keeps equal to entry positions.
            if (entry.reservations()) plans.put(entry.slot().index, entry.plan());
        }
        values.put(PLANS, plans);
        // Without fluid storage the tank field is never written.
        if (fluids != null) {
            LinkedHashMap<Integer, TankPlan> tanks = new LinkedHashMap<>();
            for (int tank = 0; tank < fluids.getTanks(); tank++) {
                TankPlan plan = fluids.plan(tank);
                if (!plan.isNone()) tanks.put(tank, plan);
            }
            values.put(TANK_PLANS, tanks);
        }
    }

    @Override public void applied(ComponentStateView values) {
        // Instances built for the server ignore applied values.
        if (!client) return;
        if (fluids != null) tankPlans = Map.copyOf(values.get(TANK_PLANS));
        Map<Integer, SlotPlan> plans = values.get(PLANS);
        for (MenuSlots.Entry entry : slots.entries()) {
            // Slots missing from the map are reset to NONE, so a reservation cleared on the server
            // clears here too. The cast holds because reservations() is true only for adapter
            // slots.
            if (entry.reservations()) ((SlotAdapter) entry.slot())
                    .applyPlan(plans.getOrDefault(entry.slot().index, SlotPlan.NONE));
        }
    }

    /**
     * Tanks with no entry report TankPlan.NONE.
     */
    public TankPlan tankPlan(int tank) { return tankPlans.getOrDefault(tank, TankPlan.NONE); }
}
