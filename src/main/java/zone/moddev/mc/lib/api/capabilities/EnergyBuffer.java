/*
 * Holds a long energy amount bounded by a capacity and exposes it through both the platform's
 * int-based energy interface and long-based methods. Every change to the amount goes through
 * setStored, which clamps to 0..capacity and, only when the value moves, fires the change signal
 * and the onChange callback. Port transfers count into the inserted and extracted totals, machine
 * consumption counts into used, and reserve and refund move energy without counting. Only the
 * stored amount is saved to NBT; totals, capacity and rates are not.
 */
package zone.moddev.mc.lib.api.capabilities;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.energy.IEnergyStorage;

import zone.moddev.mc.lib.api.stats.Statistics;
import zone.moddev.mc.lib.api.stats.StatsProvider;
import zone.moddev.mc.lib.api.util.ChangeSignal;

/**
 * Forge Energy storage with arbitrary-precision accounting.
 */
public class EnergyBuffer implements IEnergyStorage, INBTSerializable<Tag>, zone.moddev.mc.lib.api.stats.StatsProvider {

    private final zone.moddev.mc.lib.api.util.ChangeSignal changes = new zone.moddev.mc.lib.api.util.ChangeSignal();

    public zone.moddev.mc.lib.api.util.ChangeSignal changes() {
        return changes;
    }

    /**
     * BigInteger lets the lifetime totals keep growing past the long range.
     */
    private java.math.BigInteger inserted = java.math.BigInteger.ZERO;
    private java.math.BigInteger extracted = java.math.BigInteger.ZERO;
    private java.math.BigInteger used = java.math.BigInteger.ZERO;

    public java.math.BigInteger used() {
        return used;
    }

    @Override
    public zone.moddev.mc.lib.api.stats.Statistics statistics() {
        var rows = new java.util.ArrayList<zone.moddev.mc.lib.api.stats.Statistics.Row>();

        // Input and output rows, and their rate limits, appear only when the matching rate is
        // above zero; the used rows are always built.
        if (canReceive()) {
            rows.add(zone.moddev.mc.lib.api.stats.Statistics.rf("in", new zone.moddev.mc.lib.api.stats.Statistics.Counter(inserted, 20)));
        }

        if (canExtract()) {
            rows.add(zone.moddev.mc.lib.api.stats.Statistics.rf("out", new zone.moddev.mc.lib.api.stats.Statistics.Counter(extracted, 20)));
        }

        if (canReceive()) {
            rows.add(zone.moddev.mc.lib.api.stats.Statistics.transfer("in_max", maxInsert));
        }

        if (canExtract()) {
            rows.add(zone.moddev.mc.lib.api.stats.Statistics.transfer("out_max", maxExtract));
        }

        rows.add(zone.moddev.mc.lib.api.stats.Statistics.rf("used", new zone.moddev.mc.lib.api.stats.Statistics.Counter(used, 20)).whenUsed(this));
        rows.add(zone.moddev.mc.lib.api.stats.Statistics.rf("used_max", new zone.moddev.mc.lib.api.stats.Statistics.MaximumUse(this)).whenUsed(this));

        return new zone.moddev.mc.lib.api.stats.Statistics(zone.moddev.mc.lib.api.stats.Statistics.label("energy"), rows);
    }

    public java.math.BigInteger inserted() {
        return inserted;
    }

    public java.math.BigInteger extracted() {
        return extracted;
    }

    /**
     * Captures the amount and all three totals; the returned runnable restores them, passing the
     * amount through setStored so listeners fire and it is clamped to the capacity at restore
     * time. Capacity and rates are not captured.
     */
    public Runnable checkpoint() {
        var before = stored;
        var beforeIn = inserted;
        var beforeOut = extracted;
        var beforeUsed = used;

        return () -> {
            inserted = beforeIn;
            extracted = beforeOut;
            used = beforeUsed;
            setStored(before);
        };
    }

    private long stored;
    private long capacity;
    private long maxInsert;
    private long maxExtract;
    private Runnable onChange = () -> {};

    public EnergyBuffer(long capacity, long maxInsert, long maxExtract) {
        this.capacity = Math.max(0L, capacity);
        this.maxInsert = Math.max(0L, maxInsert);
        this.maxExtract = Math.max(0L, maxExtract);
    }

    public EnergyBuffer(long capacity, long maxTransfer) {
        this(capacity, maxTransfer, maxTransfer);
    }

    public EnergyBuffer onChange(Runnable callback) {
        onChange = callback;
        return this;
    }

    public long stored() {
        return stored;
    }

    public long capacity() {
        return capacity;
    }

    public long space() {
        return capacity - stored;
    }

    public void setStored(long value) {
        // Capacity is never negative, so the bounds stay ordered; with capacity 100, setting 150
        // stores 100 and setting -5 stores 0.
        var clamped = Math.clamp(value, 0, capacity);

        if (clamped != stored) {
            stored = clamped;
            changes.changed();
            onChange.run();
        }
    }

    public void setCapacity(long value) {
        var next = Math.max(0L, value);

        if (capacity == next) {
            return;
        }

        capacity = next;
        // Re-clamp stored energy to the new capacity.
        setStored(stored);
        // Signals even when the stored amount did not move, since the capacity itself changed;
        // onChange runs only if re-clamping altered the amount.
        changes.changed();
    }

    public void setRates(long inputLimit, long outputLimit) {
        var input = Math.max(0L, inputLimit);
        var output = Math.max(0L, outputLimit);

        if (maxInsert == input && maxExtract == output) {
            return;
        }

        maxInsert = input;
        maxExtract = output;
        changes.changed();
        onChange.run();
    }

    public long insert(long amount, boolean simulate) {
        // space() is never negative while stored stays within capacity. With capacity 1000 and 950
        // stored, asking for 100 accepts 50; a negative request accepts 0.
        var accepted = Math.clamp(amount, 0, space());

        if (!simulate && accepted > 0) {
            inserted = inserted.add(java.math.BigInteger.valueOf(accepted));
            setStored(stored + accepted);
        }

        return accepted;
    }

    public long extract(long amount, boolean simulate) {
        // Bounded by what is stored; simulate reports the amount without touching totals or stored
        // energy.
        var removed = Math.clamp(amount, 0, stored);

        if (!simulate && removed > 0) {
            extracted = extracted.add(java.math.BigInteger.valueOf(removed));
            setStored(stored - removed);
        }

        return removed;
    }

    /** Deterministic machine consumption, unlike an Energy port subject to directional rates. */
    public boolean consume(long amount) {
        // All or nothing: a request larger than the stored amount removes nothing and returns
        // false, unlike extract, which takes what it can.
        if (amount < 0 || amount > stored) {
            return false;
        }

        used = used.add(java.math.BigInteger.valueOf(amount));
        setStored(stored - amount);
        return true;
    }

    public boolean reserve(long amount) {
        // Same checks as consume, but the energy is not counted as used.
        if (amount < 0 || amount > stored) {
            return false;
        }

        setStored(stored - amount);
        return true;
    }

    public long refund(long amount) {
        // Refunds are capped by free space: with capacity 100 and 90 stored, refunding 20 returns
        // 10.
        var accepted = Math.clamp(amount, 0, space());
        setStored(stored + accepted);
        return accepted;
    }

    @Override
    public int receiveEnergy(int toReceive, boolean simulate) {
        // The insert rate limit applies only here, not in insert; the result never exceeds
        // toReceive and a negative request yields 0, so the int cast cannot overflow.
        return (int) insert(Math.min(toReceive, maxInsert), simulate);
    }

    @Override
    public int extractEnergy(int toExtract, boolean simulate) {
        return (int) extract(Math.min(toExtract, maxExtract), simulate);
    }

    @Override
    public int getEnergyStored() {
        // Amounts above the int range are reported as Integer.MAX_VALUE.
        return (int) Math.min(stored, Integer.MAX_VALUE);
    }

    @Override
    public int getMaxEnergyStored() {
        return (int) Math.min(capacity, Integer.MAX_VALUE);
    }

    @Override
    public boolean canReceive() {
        // A zero rate closes the port directions, though insert and refund still add energy.
        return maxInsert > 0;
    }

    @Override
    public boolean canExtract() {
        return maxExtract > 0;
    }

    public IEnergyStorage view(IoMode mode) {
        return view(() -> mode);
    }

    /**
     * The mode is read on every call, so a view follows later changes to the face's configuration;
     * a blocked direction returns 0 without consulting the buffer.
     */
    public IEnergyStorage view(java.util.function.Supplier<IoMode> mode) {
        return new IEnergyStorage() {

            @Override
            public int receiveEnergy(int toReceive, boolean simulate) {
                return mode.get().canInsert() ? EnergyBuffer.this.receiveEnergy(toReceive, simulate) : 0;
            }

            @Override
            public int extractEnergy(int toExtract, boolean simulate) {
                return mode.get().canExtract() ? EnergyBuffer.this.extractEnergy(toExtract, simulate) : 0;
            }

            @Override
            public int getEnergyStored() {
                return EnergyBuffer.this.getEnergyStored();
            }

            @Override
            public int getMaxEnergyStored() {
                return EnergyBuffer.this.getMaxEnergyStored();
            }

            @Override
            public boolean canReceive() {
                return mode.get().canInsert() && EnergyBuffer.this.canReceive();
            }

            @Override
            public boolean canExtract() {
                return mode.get().canExtract() && EnergyBuffer.this.canExtract();
            }
        };
    }

    @Override
    public Tag serializeNBT(HolderLookup.Provider provider) {
        return LongTag.valueOf(stored);
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, Tag tag) {
        // Non-numeric tags leave the amount unchanged; a loaded value is clamped to the current
        // capacity, so capacity must be set before loading. Only the change signal fires here, not
        // onChange.
        if (tag instanceof NumericTag number) {
            var loaded = Math.clamp(number.getAsLong(), 0, capacity);

            if (loaded != stored) {
                stored = loaded;
                changes.changed();
            }
        }
    }

}
