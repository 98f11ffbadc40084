/*
 * Single-stack item holding a recovery payload in its custom data under a fixed key, which restore
 * writes back into a placed machine. create copies a payload onto a new stack; restore, on the
 * server only, walks the payload's resource entries inserting items, fluids and energy, then
 * inserts the energy refund. What fits is removed from the payload, the rest is written back, and
 * the stack is used up once the payload is empty.
 */
package zone.moddev.mc.lib.machine.neoforge;

import java.util.stream.IntStream;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import zone.moddev.mc.lib.api.automation.ResourceType;
import zone.moddev.mc.lib.api.capabilities.Transfer;

/**
 * Item carrying recovered machine resources that can be restored into a placed machine.
 */
public final class MachineRecoveryItem extends Item {
    private static final String KEY = "mmdlib_recovery";

    public MachineRecoveryItem() {
        // One per stack, so each stack holds exactly one payload.
        super(new Properties().stacksTo(1));
    }

    public static ItemStack create(CompoundTag payload) {
        ItemStack stack = new ItemStack(MachineContent.recoveryItem());
        CompoundTag data = new CompoundTag();
        // The payload is copied so later changes to the caller's tag do not reach the stack.
        data.put(KEY, payload.copy());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return stack;
    }

    public static boolean restore(ItemStack stack, DefinedMachineEntity target) {
        if (target.getLevel() == null || target.getLevel().isClientSide() ||
                !stack.is(MachineContent.recoveryItem())) return false;
        // copyTag gives a working copy; changes reach the stack only when it is set back below.
        CompoundTag outer = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag payload = outer.getCompound(KEY);
        ListTag entries = payload.getList("resources", Tag.TAG_COMPOUND);
        boolean changed = false;
        // Walking backward keeps removal of entry i from shifting entries not yet visited.
        for (int i = entries.size() - 1; i >= 0; i--) {
            CompoundTag entry = entries.getCompound(i);
            CompoundTag data = entry.getCompound("data");
            String type = entry.getString("type");
            if (type.equals(ResourceType.ITEMS.id().toString())) {
                ItemStack item = ItemStack.parseOptional(target.getLevel().registryAccess(), data.getCompound("item"));
                if (!item.isEmpty()) {
                    String id = data.getCompound("item").getString("SlotId");
                    // The saved SlotId is compared with each slot's "inventory::slotId" string;
                    // the first match is used, and no match (-1) inserts anywhere.
                    int slot = IntStream.range(0, target.items.getSlots()).filter(s -> id.equals(target.items.address(s).inventory()
                            + "::" + target.items.storage(s).slotId(target.items.localSlot(s)))).findFirst().orElse(-1);
                    ItemStack remaining = slot >= 0 ? target.items.insertResult(slot, item, false) : Transfer.insert(target.items, item, false);
                    // Counts as a change only when at least one item moved; a partial insert
                    // rewrites the stored count.
                    if (remaining.getCount() < item.getCount()) {
                        changed = true;
                        if (remaining.isEmpty()) data.remove("item");
                        else data.getCompound("item").putInt("count", remaining.getCount());
                    }
                }
            } else if (type.equals(ResourceType.FLUIDS.id().toString())) {
                FluidStack fluid = FluidStack.parseOptional(target.getLevel().registryAccess(), data.getCompound("fluid"));
                // A tank found by TankId is filled directly; a negative index falls back to
                // filling across all tanks.
                int tank = target.fluids.tankIndex(data.getCompound("fluid").getString("TankId"));
                int moved = tank >= 0 ? target.fluids.fillResult(tank, fluid, IFluidHandler.FluidAction.EXECUTE)
                        : target.fluids.fill(fluid, IFluidHandler.FluidAction.EXECUTE);
                if (moved > 0) {
                    changed = true;
                    fluid.shrink(moved);
                    if (fluid.isEmpty()) data.remove("fluid");
                    else data.getCompound("fluid").putInt("amount", fluid.getAmount());
                }
            } else if (type.equals(ResourceType.ENERGY.id().toString()) && target.energy != null) {
                // Energy entries are skipped when the target has no buffer, and negative stored
                // amounts are treated as zero.
                long amount = Math.max(0L, data.getLong("energy"));
                long moved = target.energy.insert(amount, false);
                if (moved > 0L) {
                    changed = true;
                    if (moved == amount) data.remove("energy");
                    else data.putLong("energy", amount - moved);
                }
            }
            // Only fully restored entries are removed; the rest stay on the item.
            if (data.isEmpty()) entries.remove(i);
        }
        // The refund goes in after all entries; a refund of 100 into a buffer taking 30 leaves 70
        // stored.
        long refund = Math.max(0L, payload.getLong("refund"));
        long moved = target.energy == null ? 0L : target.energy.insert(refund, false);
        if (moved > 0L) changed = true;
        // When nothing moved, the stack is left untouched and false is returned.
        if (!changed) return false;
        if (moved == refund) payload.remove("refund");
        else payload.putLong("refund", refund - moved);
        if (entries.isEmpty()) payload.remove("resources");
        // The stack is consumed only once the payload is empty; otherwise the updated payload is
        // written back onto it.
        if (payload.isEmpty()) stack.shrink(1);
        else {
            outer.put(KEY, payload);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(outer));
        }
        // Marks the target changed so the restored contents are saved.
        target.setChanged();
        return true;
    }
}
