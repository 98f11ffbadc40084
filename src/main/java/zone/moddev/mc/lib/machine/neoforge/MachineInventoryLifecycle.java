/*
 * Tracks one machine's named item, fluid and energy storages in registration order and drives
 * their saving, loading, clearing, dropping and server-side ticking, alongside the owner's feature
 * host and automation inventory. Storages are added through the fluent items, fluids and energy
 * methods or through bindPower, and a key or storage object can be added only once. Loading resets
 * features first, restores item and fluid storages before energy, then automation and feature
 * state, and only then lets features restore resources. Each tick runs features, settles
 * automation refunds against the optional energy buffer, then runs automation transfers when the
 * structure is ready and the pause policy allows.
 */
package zone.moddev.mc.lib.machine.neoforge;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import zone.moddev.mc.lib.api.automation.AutomationInventory;
import zone.moddev.mc.lib.api.automation.AutomationTransfers;
import zone.moddev.mc.lib.api.capabilities.EnergyBuffer;
import zone.moddev.mc.lib.api.capabilities.FluidStorage;
import zone.moddev.mc.lib.api.capabilities.ItemStore;
import zone.moddev.mc.lib.machine.feature.FeatureHost;
import zone.moddev.mc.lib.machine.inventory.MachineStorageKeys;

/**
 * Owns one machine's storage keys, persistence, canonical load order, and periodic ticks.
 */
public final class MachineInventoryLifecycle {
    private final BlockEntity owner;

    private final FeatureHost features;

    private final AutomationInventory automation;

    private final EnergyBuffer power;

    /**
     * A LinkedHashMap keeps registration order, so save, load, clear and dropContents visit
     * storages in the order they were added.
     */
    private final Map<String, Object> storages = new LinkedHashMap<>();

    public MachineInventoryLifecycle(BlockEntity owner, FeatureHost features, AutomationInventory automation, EnergyBuffer power) {
        this.owner = Objects.requireNonNull(owner);
        this.features = Objects.requireNonNull(features);
        this.automation = Objects.requireNonNull(automation);
        // Power is the only constructor argument not null-checked, because machines without energy
        // pass null.
        this.power = power;
    }

    public MachineInventoryLifecycle items(String saveKey, ItemStore storage) {
        return add(saveKey, storage);
    }

    public MachineInventoryLifecycle fluids(String saveKey, FluidStorage storage) {
        return add(saveKey, storage);
    }

    public MachineInventoryLifecycle energy(String saveKey, EnergyBuffer storage) {
        return add(saveKey, storage);
    }

    public AutomationInventory automation() {
        return automation;
    }

    /**
     * Compares by reference against the constructor's own instances, then registers the power
     * buffer under "energy" unless it is already the value there, so a second call with the same
     * buffer adds nothing; a buffer already added under another key is rejected by add as a
     * duplicate value.
     */
    void bindPower(BlockEntity owner, FeatureHost features, EnergyBuffer power) {
        if (this.owner != owner || this.features != features || this.power != power) {
            throw new IllegalArgumentException("Lifecycle must use its machine's owner, features and optional energy");
        }
        if (power != null && storages.get("energy") != power) {
            add("energy", power);
        }
    }

    private MachineInventoryLifecycle add(String key, Object storage) {
        Objects.requireNonNull(storage);
        // Rejects null or blank keys, reserved keys, reused keys, and a storage already present
        // under any key, with containsValue comparing by equals.
        if (key == null || key.isBlank() || MachineStorageKeys.RESERVED.contains(key) ||
                storages.containsKey(key) || storages.containsValue(storage)) {
            throw new IllegalArgumentException("Duplicate or reserved storage key: " + key);
        }
        storages.put(key, storage);
        return this;
    }

    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        // Anything that is neither item nor fluid storage is cast to EnergyBuffer, which holds
        // because only the three typed registration methods and bindPower put entries in the map.
        storages.forEach((key, storage) -> {
            if (storage instanceof ItemStore items) tag.put(key, items.serializeNBT(registries));
            else if (storage instanceof FluidStorage fluids) tag.put(key, fluids.serializeNBT(registries));
            else tag.put(key, ((EnergyBuffer) storage).serializeNBT(registries));
        });
        // Automation and feature state are written under fixed keys after all storages.
        tag.put("automation", automation.save(registries));
        tag.put("features", features.save(registries.createSerializationContext(NbtOps.INSTANCE)));
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        // The identity mapper loads every slot index unchanged.
        load(tag, registries, (key, saved) -> IntUnaryOperator.identity());
    }

    /**
     * Loads resources from explicit keys or persisted legacy block-entity compounds.
     */
    public void load(CompoundTag tag, HolderLookup.Provider registries,
                     BiFunction<String, CompoundTag, IntUnaryOperator> legacySlots) {
        // Resetting first means feature state from an earlier load does not survive when the tag
        // has no "features" entry.
        features.reset();

        // Items and fluids load in a first pass from getCompound, which yields an empty compound
        // for a missing key; legacySlots receives the storage key and the whole tag and returns
        // the slot index mapping for that storage.
        storages.forEach((key, storage) -> {
            if (storage instanceof ItemStore items) {
                items.deserializeNBT(registries, tag.getCompound(key), legacySlots.apply(key, tag));
            } else if (storage instanceof FluidStorage fluids) {
                fluids.deserializeNBT(registries, tag.getCompound(key), legacySlots.apply(key, tag));
            }
        });
        // Energy loads in a second pass and only when its key is present, so a missing entry
        // leaves the buffer's current amount untouched.
        storages.forEach((key, storage) -> {
            if (storage instanceof EnergyBuffer && tag.contains(key)) {
                ((EnergyBuffer) storage).deserializeNBT(registries, tag.get(key));
            }
        });
        // Automation always loads, from an empty compound when the key is absent, while feature
        // state loads only when present.
        automation.load(tag.getCompound("automation"), registries);
        if (tag.contains("features")) features.load(registries.createSerializationContext(NbtOps.INSTANCE), tag.get("features"));
        // Runs last so features see storages, automation and their own state already restored.
        features.restoreResources(registries);
    }

    public void tick(boolean processingAllowed, boolean paused, PausePolicy policy) {
        tick(processingAllowed, paused, policy, true);
    }

    public void tick(boolean processingAllowed, boolean paused, PausePolicy policy, boolean structureReady) {
        Level level = owner.getLevel();
        // Does nothing without a level or on the client.
        if (level == null || level.isClientSide) return;
        // Processing needs both the caller's permission and the policy; with PROCESSING_ONLY and
        // paused true processing stops, while with NEITHER a pause changes nothing.
        features.tick(level, processingAllowed && policy.processingEnabled(paused));
        // Refunds settle every server tick, whether or not the machine is paused or its structure
        // is ready.
        automation.settleRefund(power);
        if (structureReady && policy.transfersEnabled(paused)) AutomationTransfers.tick(automation, power);
    }

    /**
     * Empties everything, setting energy to zero, and marks the owner changed so the empty state
     * gets saved.
     */
    public void clear() {
        features.reset();
        automation.clear();
        for (Object storage : storages.values()) {
            if (storage instanceof ItemStore items) items.clear();
            else if (storage instanceof FluidStorage fluids) fluids.clear();
            else ((EnergyBuffer) storage).setStored(0L);
        }
        owner.setChanged();
    }

    /**
     * On the server, fluids go to the recovery callback first, then automation contents, then
     * features are reset, and last each item storage drops at the owner's position with the same
     * callback.
     */
    public void dropContents(Consumer<CompoundTag> recoverResources) {
        Level level = owner.getLevel();
        if (level == null || level.isClientSide) return;
        for (Object storage : storages.values()) {
            if (storage instanceof FluidStorage fluids) fluids.recover(recoverResources);
        }
        automation.dropAll(recoverResources);
        features.reset();
        for (Object storage : storages.values()) {
            if (storage instanceof ItemStore items) {
                items.dropAll(level, owner.getBlockPos(), recoverResources);
            }
        }
    }

    /**
     * Each constant names what a pause stops; TRANSFERS_ONLY paused gives processingEnabled true
     * and transfersEnabled false.
     */
    public enum PausePolicy {
        PROCESSING_ONLY(true, false),
        TRANSFERS_ONLY(false, true),
        BOTH(true, true),
        NEITHER(false, false);

        private final boolean processing;

        private final boolean transfers;

        PausePolicy(boolean processing, boolean transfers) {
            this.processing = processing;
            this.transfers = transfers;
        }

        public boolean processingEnabled(boolean paused) {
            // True when not paused or when this policy does not pause processing.
            return !paused || !processing;
        }

        public boolean transfersEnabled(boolean paused) {
            return !paused || !transfers;
        }
    }
}
