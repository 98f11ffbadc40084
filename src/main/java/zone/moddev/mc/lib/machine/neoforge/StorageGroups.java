/*
 * Adapts item, fluid and energy capability storages to the machine inventory groups, each group
 * viewing a chosen subset of slots or tanks through group-local indexes. The factory methods check
 * every requested index against the storage and clone the index array, so later changes to the
 * caller's array do not reach the group. Mutating calls register an undo with the given MachineTx
 * before changing the storage, and only once an emptiness check or simulation shows that something
 * will change. The place methods plan where output stacks would go after given amounts are
 * consumed, reading the storage without changing it.
 */
package zone.moddev.mc.lib.machine.neoforge;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;

import zone.moddev.mc.lib.api.capabilities.EnergyBuffer;
import zone.moddev.mc.lib.api.capabilities.FluidStorage;
import zone.moddev.mc.lib.api.capabilities.ItemStore;
import zone.moddev.mc.lib.machine.ingredient.FluidAmount;
import zone.moddev.mc.lib.machine.inventory.EnergyGroup;
import zone.moddev.mc.lib.machine.inventory.FluidGroup;
import zone.moddev.mc.lib.machine.inventory.ItemGroup;
import zone.moddev.mc.lib.machine.inventory.MachineTx;
import zone.moddev.mc.lib.machine.inventory.SlotPlan;
import zone.moddev.mc.lib.machine.inventory.TankPlan;

/**
 * Конкретные физические группы поверх capability-хранилищ.
 */
public final class StorageGroups {

    private StorageGroups() {
    }

    /**
     * Throws on the first index outside 0 to getSlots() - 1; duplicate indexes are not checked.
     */
    public static ItemGroup items(ItemStore storage, int... slots) {
        for (int slot : slots) {
            if (slot < 0 || slot >= storage.getSlots()) {
                throw new IndexOutOfBoundsException("No slot " + slot + " in a storage of " + storage.getSlots());
            }
        }
        return new ItemSlots(storage, slots.clone());
    }

    public static FluidGroup fluids(FluidStorage storage, int... tanks) {
        for (int tank : tanks) {
            if (tank < 0 || tank >= storage.getTanks()) {
                throw new IndexOutOfBoundsException("No tank " + tank + " in a storage of " + storage.getTanks());
            }
        }
        return new FluidTanks(storage, tanks.clone());
    }

    public static EnergyGroup energy(EnergyBuffer buffer) {
        return new EnergyStore(buffer);
    }

    /**
     * Transaction key for one underlying slot or tank, so repeated tracking of the same position
     * produces equal keys.
     */
    private record Key(Object storage, int index) {
    }

    /**
     * Group slot i maps to storage slot slots[i]; an out-of-range group index is treated as empty
     * or a no-op instead of throwing.
     */
    private record ItemSlots(ItemStore storage, int[] slots) implements ItemGroup {
        @Override
        public long revision() {
            return this.storage.revision();
        }

        @Override
        public int size() {
            return this.slots.length;
        }

        @Override
        public ItemStack peek(int slot) {
            return this.valid(slot) ? this.storage.getStackInSlot(this.slots[slot]).copy() : ItemStack.EMPTY;
        }

        @Override
        public int free(int slot) {
            return this.valid(slot) ? this.storage.freeForProcessing(this.slots[slot]) : 0;
        }

        @Override
        public int extract(int slot, int amount, MachineTx tx) {
            if (!this.valid(slot) || amount <= 0) {
                return 0;
            }
            int index = this.slots[slot];
            // An empty slot returns before tracking, so no undo is recorded for it.
            if (this.storage.getStackInSlot(index).isEmpty()) {
                return 0;
            }
            this.track(index, tx);
            // Returns the count actually taken, which may be less than amount.
            return this.storage.extractForProcessing(index, amount, false).getCount();
        }

        @Override
        public int insert(ItemStack stack, MachineTx tx) {
            ItemStack rest = stack.copy();
            // Two passes: the first fills only slots that already hold something, the second only
            // empty ones, so partial stacks are topped up before new slots are opened. If a slot
            // holds 60 of an item and its storage accepts up to 64, then 20 more items put 4 there
            // and 16 into an empty slot.
            for (boolean occupied : new boolean[]{true, false}) {
                for (int slot = 0; slot < this.slots.length && !rest.isEmpty(); slot++) {
                    if (occupied != this.storage.getStackInSlot(this.slots[slot]).isEmpty()) {
                        rest.shrink(this.insert(slot, rest.copy(), tx));
                    }
                }
            }
            // Works on copies, so the caller's stack keeps its count; the result is how many items
            // were accepted.
            return stack.getCount() - rest.getCount();
        }

        @Override
        public int insert(int slot, ItemStack stack, MachineTx tx) {
            if (!this.valid(slot) || stack.isEmpty()) {
                return 0;
            }
            int index = this.slots[slot];
            // Simulates first: if the storage would hand back the whole stack, nothing is tracked
            // and 0 is returned.
            if (this.storage.insertResult(index, stack, true).getCount() == stack.getCount()) {
                return 0;
            }
            this.track(index, tx);
            // Inserts a copy and returns the part not handed back; inserting 10 with 3 returned
            // gives 7.
            return stack.getCount() - this.storage.insertResult(index, stack.copy(), false).getCount();
        }

        @Override
        public boolean reserve(int slot, SlotPlan plan, MachineTx tx) {
            if (!this.valid(slot)) {
                return false;
            }
            // Reservations are delegated to the owning sub-storage using its local slot number,
            // which may differ from the combined index.
            return this.storage.storage(this.slots[slot]).reservationPlans()
                    .reserve(this.storage.localSlot(this.slots[slot]), plan, tx);
        }

        @Override
        public boolean restore(int slot, SlotPlan plan, MachineTx tx) {
            if (!this.valid(slot)) {
                return false;
            }
            return this.storage.storage(this.slots[slot]).reservationPlans()
                    .restore(this.storage.localSlot(this.slots[slot]), plan, tx);
        }

        @Override
        public void release(int slot, SlotPlan plan, MachineTx tx) {
            if (!this.valid(slot)) {
                return;
            }
            this.storage.storage(this.slots[slot]).reservationPlans()
                    .release(this.storage.localSlot(this.slots[slot]), plan, tx);
        }

        @Override
        public int @Nullable [][] place(List<ItemStack> stacks, long[] consumed) {
            List<ItemStack> remainders = new ArrayList<>();
            boolean[] compatible = new boolean[this.slots.length];
            for (int i = 0; i < this.slots.length; i++) {
                // For each slot, the storage's processing plan is widened by the consumed amount
                // and checked for legality. Slots where this fails are excluded and get an empty
                // remainder. A slot holding 10 items with 3 consumed starts at 7.
                ItemStack existing = this.storage.getStackInSlot(this.slots[i]);
                SlotPlan takeAll = this.storage.processingPlan(this.slots[i]);
                SlotPlan consume = new SlotPlan(takeAll.take() + (int) consumed[i], takeAll.add());
                compatible[i] = consume.legal(existing, this.storage.getSlotLimit(this.slots[i]));
                int remaining = existing.getCount() - (int) consumed[i];
                remainders.add(compatible[i] ? existing.copyWithCount(remaining) : ItemStack.EMPTY);
            }

            int[][] plan = new int[stacks.size()][this.slots.length];
            for (int stackIndex = 0; stackIndex < stacks.size(); stackIndex++) {
                ItemStack stack = stacks.get(stackIndex);
                int left = stack.getCount();
                // Same occupied-then-empty order as insert, but judged by what the slot would hold
                // after its processing plan.
                for (boolean occupied : new boolean[]{true, false}) {
                    for (int slot = 0; slot < this.slots.length && left > 0; slot++) {
                        ItemStack existing = remainders.get(slot);
                        SlotPlan add = this.storage.processingPlan(this.slots[slot]);
                        if (!compatible[slot] || occupied == add.endState(existing).isEmpty()) {
                            continue;
                        }
                        int amount = add.room(existing, stack, this.storage.getSlotLimit(this.slots[slot]));
                        amount = Math.min(left, amount);
                        if (amount <= 0) {
                            continue;
                        }
                        // Updates the remainder so later stacks in the list see the space this one
                        // took.
                        remainders.set(slot, stack.copyWithCount(existing.getCount() + amount));
                        plan[stackIndex][slot] = amount;
                        left -= amount;
                    }
                }
                // Any leftover in one stack fails the whole plan.
                if (left > 0) {
                    return null;
                }
            }
            return plan;
        }

        private boolean valid(int slot) {
            return 0 <= slot && slot < this.slots.length;
        }

        private void track(int slot, MachineTx tx) {
            // The factory copies the slot's stack when run and returns an action that writes that
            // copy back, letting the transaction roll the slot back to its state before this
            // change.
            tx.track(new Key(this.storage.storage(slot), this.storage.localSlot(slot)), () -> {
                ItemStack before = this.storage.getStackInSlot(slot).copy();
                return () -> this.storage.restoreStack(slot, before);
            });
        }
    }

    /**
     * Same layout as ItemSlots, for tanks: group tank i is storage tank tankIndexes[i].
     */
    private record FluidTanks(FluidStorage storage, int[] tankIndexes) implements FluidGroup {
        @Override
        public long revision() {
            return this.storage.revision();
        }

        @Override
        public int tanks() {
            return this.tankIndexes.length;
        }

        @Override
        public FluidAmount peek(int tank) {
            return this.valid(tank) ? FluidStacks.amount(this.storage.tank(this.tankIndexes[tank]).getFluid())
                    : FluidAmount.EMPTY;
        }

        @Override
        public int free(int tank) {
            // Free space is computed by the tank's plan from the current contents.
            return this.valid(tank) ? this.storage.plan(this.tankIndexes[tank]).free(this.peek(tank)) : 0;
        }

        @Override
        public int extract(int tank, int amount, MachineTx tx) {
            if (!this.valid(tank) || amount <= 0) {
                return 0;
            }
            FluidTank handler = this.storage.tank(this.tankIndexes[tank]);
            if (handler.isEmpty()) {
                return 0;
            }
            this.track(this.tankIndexes[tank], tx);
            // Drains the tank object directly and returns the amount actually drained.
            return handler.drain(amount, IFluidHandler.FluidAction.EXECUTE).getAmount();
        }

        @Override
        public int insert(FluidAmount fluid, MachineTx tx) {
            if (fluid.isEmpty()) {
                return 0;
            }
            FluidAmount rest = fluid;
            // Occupied tanks are filled first, then empty ones; rest keeps the fluid type and
            // shrinks by each accepted amount.
            for (boolean occupied : new boolean[]{true, false}) {
                for (int tank = 0; tank < this.tankIndexes.length && rest.amount() != 0; tank++) {
                    if (occupied == this.storage.tank(this.tankIndexes[tank]).isEmpty()) {
                        continue;
                    }
                    rest = rest.withAmount(rest.amount() - this.insert(tank, rest, tx));
                }
            }
            return fluid.amount() - rest.amount();
        }

        @Override
        public int insert(int tank, FluidAmount fluid, MachineTx tx) {
            if (!this.valid(tank) || fluid.isEmpty()) {
                return 0;
            }
            FluidStack fluidStack = FluidStacks.stack(fluid);
            // A simulated fill comes first, so a tank that accepts nothing is not tracked.
            if (this.storage.fillResult(this.tankIndexes[tank], fluidStack, IFluidHandler.FluidAction.SIMULATE) <= 0) {
                return 0;
            }
            this.track(this.tankIndexes[tank], tx);
            return this.storage.fillResult(this.tankIndexes[tank], fluidStack, IFluidHandler.FluidAction.EXECUTE);
        }

        @Override
        public boolean reserve(int tank, TankPlan plan, MachineTx tx) {
            if (!this.valid(tank)) {
                return false;
            }
            return this.storage.reservationPlans().reserve(this.tankIndexes[tank], plan, tx);
        }

        @Override
        public boolean restore(int tank, TankPlan plan, MachineTx tx) {
            if (!this.valid(tank)) {
                return false;
            }
            return this.storage.reservationPlans().restore(this.tankIndexes[tank], plan, tx);
        }

        @Override
        public void release(int tank, TankPlan plan, MachineTx tx) {
            if (!this.valid(tank)) {
                return;
            }
            this.storage.reservationPlans().release(this.tankIndexes[tank], plan, tx);
        }

        @Override
        public int @Nullable [][] place(List<FluidAmount> stacks, long[] consumed) {
            List<FluidAmount> remainders = new ArrayList<>();
            boolean[] compatible = new boolean[this.tankIndexes.length];
            for (int i = 0; i < this.tankIndexes.length; i++) {
                FluidTank existing = this.storage.tank(this.tankIndexes[i]);
                FluidAmount amount = FluidStacks.amount(existing.getFluid());
                TankPlan takeAll = this.storage.plan(this.tankIndexes[i]);
                TankPlan consume = new TankPlan(takeAll.take() + (int) consumed[i], takeAll.add());
                compatible[i] = consume.legal(amount, existing.getCapacity());
                int remaining = amount.amount() - (int) consumed[i];
                remainders.add(compatible[i] ? amount.withAmount(remaining) : FluidAmount.EMPTY);
            }

            int[][] plan = new int[stacks.size()][this.tankIndexes.length];
            for (int stackIndex = 0; stackIndex < stacks.size(); stackIndex++) {
                FluidAmount stackAmount = stacks.get(stackIndex);
                if (stackAmount.isEmpty()) {
                    continue;
                }
                FluidStack stack = FluidStacks.stack(stackAmount);
                int left = stackAmount.amount();
                for (boolean occupied : new boolean[]{true, false}) {
                    for (int tankIndex = 0; tankIndex < this.tankIndexes.length && left > 0; tankIndex++) {
                        FluidAmount existing = remainders.get(tankIndex);
                        TankPlan add = this.storage.plan(this.tankIndexes[tankIndex]);
                        if (!compatible[tankIndex] || occupied == add.endState(existing).isEmpty()) {
                            continue;
                        }
                        // An empty tank must also accept the fluid type; for occupied tanks this
                        // is left to the plan's room check.
                        if (!occupied && !this.storage.tank(this.tankIndexes[tankIndex]).isFluidValid(stack)) {
                            continue;
                        }
                        int amount = Math.min(
                                left,
                                add.room(
                                        existing,
                                        stackAmount,
                                        this.storage.tank(this.tankIndexes[tankIndex]).getCapacity()
                                )
                        );
                        if (amount <= 0) {
                            continue;
                        }
                        remainders.set(tankIndex, stackAmount.withAmount(existing.amount() + amount));
                        plan[stackIndex][tankIndex] = amount;
                        left -= amount;
                    }
                }
                if (left > 0) {
                    return null;
                }
            }
            return plan;
        }

        private boolean valid(int tank) {
            return 0 <= tank && tank < this.tankIndexes.length;
        }

        private void track(int tank, MachineTx tx) {
            // Keyed by storage and tank index; the undo writes back a copy of the fluid taken when
            // the factory runs.
            tx.track(new Key(this.storage, tank), () -> {
                FluidStack before = this.storage.tank(tank).getFluid().copy();
                return () -> this.storage.restoreFluid(tank, before);
            });
        }
    }

    /**
     * Energy has no slots, so the whole buffer is both the tracked unit and the statistics
     * resource.
     */
    private record EnergyStore(EnergyBuffer buffer) implements EnergyGroup {
        @Override
        public Object statisticsResource() {
            return this.buffer;
        }

        @Override
        public long consume(long amount, MachineTx tx) {
            // All or nothing: asking for more than is stored, such as 50 of 40, consumes nothing
            // and returns 0.
            if (amount <= 0 || amount > this.buffer.stored()) {
                return 0;
            }
            this.track(tx);
            // Returns the full amount only when the buffer reports success.
            return this.buffer.consume(amount) ? amount : 0;
        }

        @Override
        public long stored() {
            return this.buffer.stored();
        }

        @Override
        public long capacity() {
            return this.buffer.capacity();
        }

        @Override
        public long extract(long amount, MachineTx tx) {
            // Extract and insert simulate first and track only when some energy would move; unlike
            // consume, they may move less than asked.
            if (this.buffer.extract(amount, true) <= 0) {
                return 0;
            }
            this.track(tx);
            return this.buffer.extract(amount, false);
        }

        @Override
        public long insert(long amount, MachineTx tx) {
            if (this.buffer.insert(amount, true) <= 0) {
                return 0;
            }
            this.track(tx);
            return this.buffer.insert(amount, false);
        }

        private void track(MachineTx tx) {
            // The buffer serves as its own key, and its checkpoint method is the undo factory.
            tx.track(this.buffer, this.buffer::checkpoint);
        }
    }
}
