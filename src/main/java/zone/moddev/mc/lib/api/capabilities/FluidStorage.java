/*
 * Holds an ordered set of fluid tanks, each with a role, an optional stable ID, an insertion rule
 * and a reservation plan, kept in parallel lists addressed by tank index, and answers fluid
 * handler calls against them. Public fill and drain calls, and the views built from an IO mode,
 * all go through private fill and drain loops that pick a single tank using a per-tank predicate.
 * Each tank is an anonymous FluidTank whose fill and drain honour the staged plan for its index,
 * and whose content changes bump the revision, fire the change signal and run the callback. Saving
 * writes each tank's NBT with its ID and open-drain flag. Loading places saved fluids by ID or by
 * a legacy index mapping and parks whatever does not fit in a recovery list, which recover hands
 * on.
 */
package zone.moddev.mc.lib.api.capabilities;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import zone.moddev.mc.lib.api.util.ChangeSignal;
import zone.moddev.mc.lib.machine.inventory.ReservationPlans;
import zone.moddev.mc.lib.machine.inventory.TankPlan;
import zone.moddev.mc.lib.machine.neoforge.FluidStacks;

/** Multi-tank fluid storage exposed as an {@link net.neoforged.neoforge.fluids.capability.IFluidHandler}. */
public class FluidStorage implements IFluidHandler, INBTSerializable<CompoundTag> {
    /** Amount each open drain removes per {@link #tickDrains()} call. */
    public static final int DRAIN_RATE = 5;

    private final ChangeSignal changes = new ChangeSignal();
    /** Signal fired when contents or capacity change. */
    public ChangeSignal changes() { return changes; }

    /**
     * tanks, roles, tankIds, insertionRules and plans are parallel: addTank appends one entry to
     * each, so a tank index addresses all of them.
     */
    private final List<FluidTank> tanks = new ArrayList<>();
    private final List<Role> roles = new ArrayList<>();
    private final List<String> tankIds = new ArrayList<>();
    /**
     * One bit per tank index; a tank's bit is cleared whenever that tank becomes empty.
     */
    private final BitSet openDrains = new BitSet();
    private final List<Predicate<FluidStack>> insertionRules = new ArrayList<>();
    /**
     * Fluid entries from a load that could not be placed; kept across saves under "Recovery" until
     * recover hands them off or clear drops them.
     */
    private final ListTag recovery = new ListTag();
    /**
     * Legality is checked against the tank's amount and capacity at the time of the check, because
     * the lambda reads the tank lazily.
     */
    private final ReservationPlans<TankPlan> plans = new ReservationPlans<>(0, TankPlan.NONE, TankPlan::plus, TankPlan::minus,
            (tank, plan) -> plan.legal(FluidStacks.amount(tanks.get(tank).getFluid()), tanks.get(tank).getCapacity()));
    private Runnable onChange = () -> {};
    /**
     * Local counter only; revision() adds the plans' own revision to it.
     */
    private long revision;

    /** Contents, capacity, role and filter revision, including staged-plan changes. */
    public long revision() { return revision + plans.revision(); }

    /** Sets the callback run after contents change. */
    public FluidStorage onChange(Runnable onChange) {
        this.onChange = onChange;
        return this;
    }

    /** Add a fluid tank with storage capacity, machine role and extra filter. */
    public int addTank(int capacity, Role role, Predicate<FluidStack> filter) {
        // Captured before the tank is added so the anonymous tank can refer to its own slot; it
        // equals the returned index.
        int index = tanks.size();
        tanks.add(new FluidTank(capacity, filter) {
            // Routes direct replacement, used by restoreFluid and loading, through the change
            // hooks below.
            @Override public void setFluid(FluidStack stack) {
                super.setFluid(stack);
                onContentsChanged();
            }

            // Capacity changes bump the revision and signal a change but do not run the onChange
            // callback.
            @Override public FluidTank setCapacity(int capacity) {
                FluidStorage.this.revision++;
                var result = super.setCapacity(capacity);
                FluidStorage.this.changes.changed();
                return result;
            }

            // A validator change only bumps the revision; no signal or callback fires.
            @Override public FluidTank setValidator(Predicate<FluidStack> validator) {
                FluidStorage.this.revision++;
                return super.setValidator(validator);
            }

            @Override protected void onContentsChanged() {
                // Closing the drain on empty means an open drain never refers to an empty tank.
                if (isEmpty()) FluidStorage.this.openDrains.clear(index);
                FluidStorage.this.revision++;
                FluidStorage.this.changes.changed();
                FluidStorage.this.onChange.run();
            }

            @Override public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
                var plan = FluidStorage.this.plans.get(index);
                if (plan.isNone()) return super.fill(resource, action);
                // With a staged plan, the allowed room comes from the plan, given the current
                // amount, the offered amount and the capacity. For example, with room 300 and an
                // offer of 500, the tank is filled with a 300-unit copy.
                int room = plan.room(FluidStacks.amount(getFluid()), FluidStacks.amount(resource), getCapacity());
                if (room <= 0) return 0;
                int amount = Math.min(resource.getAmount(), room);
                return super.fill(resource.copyWithAmount(amount), action);
            }

            @Override public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
                var plan = FluidStorage.this.plans.get(index);
                if (plan.isNone()) return super.drain(maxDrain, action);
                // The plan caps what may leave. For example, with maxDrain 100 and free 40, at
                // most 40 is drained, and nothing is drained when free is zero or less.
                int free = plan.free(FluidStacks.amount(getFluid()));
                return free <= 0 ? FluidStack.EMPTY : super.drain(Math.min(maxDrain, free), action);
            }
        });
        roles.add(role);
        // New tanks start with no ID and an insertion rule that accepts any fluid.
        tankIds.add(null);
        insertionRules.add(fluid -> true);
        plans.add();
        revision++;
        return tanks.size() - 1;
    }

    /** Add a tank without extra validation beyond its role. */
    public int addTank(int capacity, Role role) { return addTank(capacity, role, fluid -> true); }
    /** Concrete tank at the given index. */
    public FluidTank tank(int index) { return tanks.get(index); }

    /** Whether the tank's drain is open. */
    public boolean drainOpen(int index) { return openDrains.get(Objects.checkIndex(index, getTanks())); }

    /** Toggle the drain of a non-empty tank. */
    public void toggleDrain(int index) {
        // Empty tanks cannot have their drain opened. A toggle runs only the callback, without
        // bumping the revision or firing the signal.
        if (tank(index).isEmpty()) return;
        openDrains.flip(index);
        onChange.run();
    }

    /** Drain every tank with an open drain by {@link #DRAIN_RATE}. */
    public void tickDrains() {
        // Each drain goes through the tank's overridden drain, so a staged plan can limit it. A
        // tank that empties clears its own bit during the loop. For example, 12 units drain
        // 12→7→2→0 over three ticks, and the drain closes on the last one.
        for (int index = openDrains.nextSetBit(0); index >= 0; index = openDrains.nextSetBit(index + 1)) {
            tank(index).drain(DRAIN_RATE, IFluidHandler.FluidAction.EXECUTE);
        }
    }

    /** Assign a unique stable ID used to match saved tanks. */
    public FluidStorage tankId(int tank, String id) {
        // The tank index must be in range and the ID non-blank.
        if (!inRange(tank) || id == null || id.isBlank())
            throw new IllegalArgumentException("Invalid tank ID: " + id);
        // The scan skips the tank itself, so assigning a tank the ID it already has is accepted.
        for (int i = 0; i < tankIds.size(); i++)
            if (i != tank && id.equals(tankIds.get(i)))
                throw new IllegalArgumentException("Duplicate tank ID: " + id);
        tankIds.set(tank, id);
        return this;
    }

    /** Add an insertion rule to the given tanks. */
    public FluidStorage restrict(Predicate<FluidStack> rule, int... indexes) {
        // Every index is checked before any rule changes, so an invalid index leaves all tanks
        // untouched.
        for (int i : indexes) if (!inRange(i)) throw new IndexOutOfBoundsException("Tank " + i + " not in [0," + getTanks() + ")");
        // Rules are AND-chained onto the existing rule, so each call can only narrow what a tank
        // accepts.
        for (int i : indexes) insertionRules.set(i, insertionRules.get(i).and(rule));
        revision++;
        return this;
    }

    /** Fill a specific tank directly, bypassing role and insertion rules. */
    public int fillResult(int tank, FluidStack fluid, IFluidHandler.FluidAction action) {
        // Goes through the tank's own fill, so the tank validator and any staged plan still limit
        // the amount.
        return tank(tank).fill(fluid, action);
    }

    /** Index of the tank with the given ID, or -1. */
    public int tankIndex(String id) { return tankIds.indexOf(id); }

    /** Set a tank's contents to a copy of the given stack. */
    public void restoreFluid(int tank, FluidStack fluid) {
        // The copy keeps the tank from sharing the caller's stack; setFluid then runs the change
        // hooks.
        tank(tank).setFluid(fluid.copy());
    }

    /** Copy of the fluids awaiting recovery. */
    public ListTag recoveryContents() { return recovery.copy(); }

    /** Empty all tanks, drop pending recovery and reset plans and drains. */
    public void clear() {
        recovery.clear();
        openDrains.clear();
        for (int i = 0; i < getTanks(); i++) {
            // Plans are reset before emptying; emptying each tank also clears its drain bit
            // through the change hook.
            setPlan(i, TankPlan.NONE);
            restoreFluid(i, FluidStack.EMPTY);
        }
        revision++;
        changes.changed();
        onChange.run();
    }

    /**
     * Passes the pending recovery entries to the receiver through StorageRecovery under the given
     * keys, then reports a change.
     */
    public void recover(Consumer<CompoundTag> receiver) {
        StorageRecovery.handoff(recovery, "mmdlib:fluids", "fluid", receiver);
        revision++;
        changes.changed();
        onChange.run();
    }

    public ReservationPlans<TankPlan> reservationPlans() { return plans; }
    public TankPlan plan(int tank) { return plans.get(tank); }
    /**
     * Overwrites the tank's plan outright, unlike reserve, which can be refused by the legality
     * check.
     */
    public void setPlan(int tank, TankPlan plan) { plans.set(tank, plan); }

    /** Reserve a plan on a tank; returns whether it was accepted. */
    public boolean reserve(int tank, TankPlan plan) { return plans.reserve(tank, plan); }
    public void release(int tank, TankPlan plan) { plans.release(tank, plan); }

    public Role role(int tank) { return roles.get(tank); }

    @Override public int getTanks() { return tanks.size(); }
    /**
     * Out-of-range indexes yield an empty stack and zero capacity here, whereas tank(index)
     * throws.
     */
    @Override public FluidStack getFluidInTank(int tank) { return inRange(tank) ? tanks.get(tank).getFluid() : FluidStack.EMPTY; }
    @Override public int getTankCapacity(int tank) { return inRange(tank) ? tanks.get(tank).getCapacity() : 0; }

    @Override public boolean isFluidValid(int tank, FluidStack stack) {
        // Combines the role, the per-tank insertion rule and the tank's own validator; OUTPUT
        // tanks never report valid.
        return inRange(tank) && roles.get(tank) != Role.OUTPUT && insertionRules.get(tank).test(stack) && tanks.get(tank).isFluidValid(stack);
    }

    @Override public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
        // External fills skip OUTPUT tanks, while both drain variants below may take from any
        // tank.
        return fill(resource, action, tank -> roles.get(tank) != Role.OUTPUT);
    }

    @Override public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
        return drain(resource, action, role -> true);
    }

    @Override public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
        return drain(maxDrain, action, role -> true);
    }

    /** View limited by a fixed IO mode and the tanks' roles. */
    public IFluidHandler view(IoMode mode) {
        return view(() -> mode);
    }

    /** View whose IO mode is read on each access. */
    public IFluidHandler view(Supplier<IoMode> mode) {
        // The supplier is read again on every per-tank check, so a mode change takes effect on the
        // next call.
        return view(tank -> mode.get());
    }

    /** View with a per-tank IO mode. */
    public IFluidHandler view(IntFunction<IoMode> mode) {
        return new IFluidHandler() {
            @Override public int getTanks() { return FluidStorage.this.getTanks(); }
            @Override public FluidStack getFluidInTank(int tank) { return FluidStorage.this.getFluidInTank(tank); }
            @Override public int getTankCapacity(int tank) { return FluidStorage.this.getTankCapacity(tank); }
            @Override public boolean isFluidValid(int tank, FluidStack stack) {
                // Insertion needs both the view mode and the role to allow it, plus the
                // storage-level check, which also rejects OUTPUT tanks.
                return inRange(tank) && mode.apply(tank).canInsert() && roles.get(tank).canInsert() && FluidStorage.this.isFluidValid(tank, stack);
            }
            @Override public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
                return FluidStorage.this.fill(resource, action, tank -> roles.get(tank).canInsert() && mode.apply(tank).canInsert());
            }
            @Override public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
                return FluidStorage.this.drain(resource, action, tank -> roles.get(tank).canExtract() && mode.apply(tank).canExtract());
            }
            @Override public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
                return FluidStorage.this.drain(maxDrain, action, tank -> roles.get(tank).canExtract() && mode.apply(tank).canExtract());
            }
        };
    }

    /**
     * Fills exactly one tank and never splits an offer. For example, with tank 0 empty and tank 1
     * holding 900 of water out of 1000, filling 500 water chooses tank 1 and returns 100, and the
     * rest is not placed in tank 0.
     */
    private int fill(FluidStack resource, IFluidHandler.FluidAction action, IntPredicate allowed) {
        if (resource.isEmpty()) return 0;
        int target = -1;
        // Match existing compatible tanks before ever filling empty tanks, even if an
        // earlier tank would accept more.
        for (int i = 0; i < tanks.size() && target < 0; i++) {
            if (allowed.test(i) && insertionRules.get(i).test(resource) &&
                    FluidStack.isSameFluidSameComponents(tanks.get(i).getFluid(), resource) &&
                    tanks.get(i).fill(resource, IFluidHandler.FluidAction.SIMULATE) > 0) target = i;
        }
        // Only reached when no tank already holding this fluid could take any; this pass then
        // considers only empty tanks.
        for (int i = 0; i < tanks.size() && target < 0; i++) {
            if (allowed.test(i) && insertionRules.get(i).test(resource) && tanks.get(i).isEmpty() &&
                    tanks.get(i).fill(resource, IFluidHandler.FluidAction.SIMULATE) > 0) target = i;
        }
        // Candidates were tested with SIMULATE through the overridden fill, so plan limits and the
        // tank validator count in the choice; the caller's action applies only here.
        return target < 0 ? 0 : tanks.get(target).fill(resource, action);
    }

    private FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action, IntPredicate allowed) {
        // Drains from the first allowed tank holding the same fluid and components that yields
        // something on a simulated drain; other tanks are not touched.
        if (resource.isEmpty()) return FluidStack.EMPTY;
        for (int i = 0; i < tanks.size(); i++)
            if (allowed.test(i) && FluidStack.isSameFluidSameComponents(tanks.get(i).getFluid(), resource) &&
                    !tanks.get(i).drain(resource, IFluidHandler.FluidAction.SIMULATE).isEmpty())
                return tanks.get(i).drain(resource, action);
        return FluidStack.EMPTY;
    }

    private FluidStack drain(int maxDrain, IFluidHandler.FluidAction action, IntPredicate allowed) {
        // Takes from the first allowed tank that yields anything, returning that tank's fluid up
        // to maxDrain, whatever the fluid type.
        for (int i = 0; i < tanks.size(); i++)
            if (allowed.test(i) && !tanks.get(i).drain(maxDrain, IFluidHandler.FluidAction.SIMULATE).isEmpty())
                return tanks.get(i).drain(maxDrain, action);
        return FluidStack.EMPTY;
    }

    private boolean inRange(int tank) { return tank >= 0 && tank < tanks.size(); }

    @Override public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (int i = 0; i < tanks.size(); i++) {
            CompoundTag tag = tanks.get(i).writeToNBT(provider, new CompoundTag());
            // Stored IDs let a later load match tanks by ID rather than by list position.
            if (tankIds.get(i) != null) tag.putString("TankId", tankIds.get(i));
            if (drainOpen(i)) tag.putBoolean("DrainOpen", true);
            list.add(tag);
        }
        CompoundTag data = new CompoundTag();
        data.put("Tanks", list);
        // Pending recovery is saved alongside the tanks so unplaced fluid survives the save.
        data.put("Recovery", recovery.copy());
        return data;
    }

    @Override public void deserializeNBT(HolderLookup.Provider provider, CompoundTag data) {
        // Identity mapping: a saved tank without an ID loads into the tank at the same position.
        deserializeNBT(provider, data, IntUnaryOperator.identity());
    }

    /** Load tanks; entries without a tank ID are remapped through {@code legacyTanks}. */
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag data, IntUnaryOperator legacyTanks) {
        ListTag list = data.getList("Tanks", Tag.TAG_COMPOUND);
        ListTag combinedRecovery = new ListTag();
        // Drains are reopened only in the final pass, after contents have been placed.
        openDrains.clear();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            CompoundTag stored = tag.getCompound("Fluid").copy();
            if (!stored.isEmpty()) {
                // Each saved fluid is tagged with its saved position, and its ID if it had one,
                // then joined by earlier recovery entries. A missing "Tank" key reads as 0.
                stored.putInt("Tank", i);
                if (tag.contains("TankId")) stored.putString("TankId", tag.getString("TankId"));
                combinedRecovery.add(stored);
            }
        }
        combinedRecovery.addAll(data.getList("Recovery", Tag.TAG_COMPOUND).copy());
        recovery.clear();
        // Every tank starts empty, so placement starts from scratch; emptying also clears drain
        // bits through the change hook.
        for (FluidTank tank : tanks) tank.setFluid(FluidStack.EMPTY);
        for (Tag value : combinedRecovery) {
            CompoundTag tag = (CompoundTag) value;
            var storedTanks = tag;
            int stored = storedTanks.getInt("Tank");
            // An ID takes priority; an ID that no tank has resolves to -1, which sends the entry
            // to recovery below.
            int tankIndex = storedTanks.contains("TankId")
                    ? tankIds.indexOf(storedTanks.getString("TankId")) : legacyTanks.applyAsInt(stored);
            if (!storedTanks.contains("TankId")) {
                // Entries without an ID are rewritten with the resolved index, and that tank's ID
                // if it has one, so a copy that lands in recovery points at the resolved tank.
                tag.putInt("Tank", tankIndex);
                if (inRange(tankIndex) && tankIds.get(tankIndex) != null) tag.putString("TankId", tankIds.get(tankIndex));
            }
            var stack = FluidStack.parseOptional(provider, tag);
            if (stack.isEmpty()) {
                // A stack that does not parse is kept for recovery only if its tag has an "id"
                // key; otherwise it is dropped.
                if (tag.contains("id")) recovery.add(tag.copy());
                continue;
            }
            // Capacities/filters can shrink independently of the save; admit only up to the
            // current cap and durably return every unaccepted fraction instead of overfilling.
            if (!inRange(tankIndex) || !tanks.get(tankIndex).isFluidValid(stack)
                    || !tanks.get(tankIndex).isEmpty() && !FluidStack.isSameFluidSameComponents(tanks.get(tankIndex).getFluid(), stack)) {
                // Rejected whole when the index is out of range, the tank's validator refuses the
                // stack, or an earlier entry already put a different fluid in that tank. Roles and
                // insertion rules are not checked here.
                recovery.add(tag.copy());
                continue;
            }
            // Accepted is the offered amount capped at the remaining space. For example, capacity
            // 1000, holding 800 and an entry of 500 gives 200 accepted, the tank set to 1000 and a
            // recovery copy with "amount" 300.
            int accepted = Math.min(stack.getAmount(), Math.max(0,
                    tanks.get(tankIndex).getCapacity() - tanks.get(tankIndex).getFluidAmount()));
            // The tank is either empty or holds the same fluid, so rebuilding it from the stack
            // with the summed amount keeps its contents.
            restoreFluid(tankIndex, stack.copyWithAmount(tanks.get(tankIndex).getFluidAmount() + accepted));
            if (accepted < stack.getAmount()) {
                tag = tag.copy();
                tag.putInt("amount", stack.getAmount() - accepted);
                recovery.add(tag);
            }
        }
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            // Drains saved as open are reopened only for entries that held fluid and whose
            // resolved tank is non-empty after placement.
            if (!tag.getBoolean("DrainOpen") || tag.getCompound("Fluid").isEmpty()) continue;
            int stored = savedTankIndex(tag, i, legacyTanks);
            if (inRange(stored) && !tanks.get(stored).isEmpty()) openDrains.set(stored);
        }
        revision++;
        changes.changed();
        onChange.run();
    }

    private int savedTankIndex(CompoundTag tag, int position, IntUnaryOperator legacyTanks) {
        // Resolves a saved tank the same way as the placement loop: by ID when present, otherwise
        // through the legacy mapping of its position.
        return tag.contains("TankId") ? tankIds.indexOf(tag.getString("TankId")) : legacyTanks.applyAsInt(position);
    }
}
