/*
 * Gives block entities a common machine runtime built around a shared FeatureHost, an optional
 * energy buffer, an optional MachineInventoryLifecycle, redstone control, fluid drains and an
 * optional multiblock coordinator. serverTick drives each tick in a fixed order: multiblock,
 * redstone inputs, subclass hooks, processing, fluid drains, then redstone outputs. When
 * machineInventory supplies a lifecycle, that lifecycle handles ticking, saving, loading and
 * clearing; otherwise the energy buffer and the features are handled directly under their own
 * "energy" and "features" keys. loadAdditional reads either a client sync payload built by
 * getUpdateTag or full saved data, depending on what FeatureSync.read reports.
 */
package zone.moddev.mc.lib.machine.neoforge;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Clearable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import zone.moddev.mc.lib.api.automation.AutomationInventory;
import zone.moddev.mc.lib.api.capabilities.EnergyBuffer;
import zone.moddev.mc.lib.api.capabilities.FluidStorage;
import zone.moddev.mc.lib.api.capabilities.RelativeFace;
import zone.moddev.mc.lib.api.redstone.RedstoneControl;
import zone.moddev.mc.lib.api.stats.StatsProvider;
import zone.moddev.mc.lib.common.runtime.DropsContents;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.gui.runtime.ScreenRuntime;
import zone.moddev.mc.lib.machine.feature.FeatureHost;
import zone.moddev.mc.lib.machine.feature.Processor;
import zone.moddev.mc.lib.machine.feature.RecipeProcessor;
import zone.moddev.mc.lib.machine.multiblock.MemberLink;
import zone.moddev.mc.lib.machine.multiblock.MultiblockController;
import zone.moddev.mc.lib.machine.multiblock.MultiblockInstance;

/** Declarative base for MMDLib NeoForge block entities. */
public abstract class BaseMachine extends BlockEntity implements ScreenHost, DropsContents, Clearable, MultiblockController {
    public static final ResourceLocation SCREEN_TEMPLATE = ResourceLocation.parse("mmdlib:base_machine");
    private static final String CLIENT_DATA = "mmdlib_machine";
    /**
     * setChanged is passed as the host's first callback and a FeatureSync.send call as its second;
     * the same host is exposed to screens and serialized by the fallback save path.
     */
    public final FeatureHost features = new FeatureHost(this::setChanged, () -> FeatureSync.send(this));

    protected BaseMachine(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    /** Optional structure coordinator. Simple machines may leave this null. */
    @Override public MultiblockInstance multiblock() { return null; }
    /**
     * A machine without a multiblock always counts as ready; the result gates the subclass tick
     * hooks and processing in serverTick.
     */
    public final boolean structureReady() { return multiblock() == null || multiblock().ready(); }

    /**
     * The machine's own position always qualifies. On the client with a multiblock, another anchor
     * is accepted only if its recorded link names this controller, this dimension and the current
     * formation. Otherwise a multiblock must exist, and the anchor must be in a loaded chunk and
     * owned by it; a machine without a multiblock rejects every foreign anchor.
     */
    @Override public boolean screenInteractionAnchor(BlockPos anchor) {
        if (anchor.equals(worldPosition)) return true;
        if (level != null && level.isClientSide && multiblock() != null) {
            MemberLink link = MultiblockMembers.INSTANCE.link(level, anchor);
            return link != null && link.controller().equals(worldPosition)
                    && link.dimension().equals(level.dimension().location())
                    && link.formation().equals(multiblock().formation());
        }
        // hasChunkAt is checked first, so the link lookup and the owns test run only for loaded
        // positions.
        return multiblock() != null && level != null && level.hasChunkAt(anchor)
                && multiblock().owns(anchor, MultiblockMembers.INSTANCE.link(level, anchor));
    }

    /**
     * Returns the empty string for the machine's own position or when there is no multiblock; a
     * member anchor gets the formation's string form.
     */
    @Override public String screenInteractionIdentity(BlockPos anchor) {
        return multiblock() != null && !anchor.equals(worldPosition) ? String.valueOf(multiblock().formation()) : "";
    }

    /** Returns null for machines without electrical storage. */
    protected EnergyBuffer powerStorage() { return null; }
    /** Machine orientation derived from the block state. */
    public Direction facing() { return RelativeFace.facing(getBlockState()); }
    @Override public EnergyBuffer screenEnergy() { return powerStorage(); }
    /**
     * A redstone warning is added when the pause policy disables processing in the current paused
     * state. Each processor whose status maps to a key adds a wrapped warning, and the returned
     * list is an unmodifiable copy.
     */
    public List<Component> getWarnings() {
        List<Component> warnings = new ArrayList<>();
        RedstoneControl redstone = screenRedstone();
        if (redstone != null && !pausePolicy().processingEnabled(redstone.paused()))
            warnings.add(Component.translatable("screen.mmdlib.machine.redstone_waiting"));
        // Only stalled, blocked and held processors produce a warning.
        for (var processor : features.processors()) {
            // For example, a STALLED processor yields processor_warning with the processor's
            // display name and the translated stalled text as arguments.
            String key = switch (processor.status()) {
                case STALLED -> "screen.mmdlib.machine.stalled";
                case BLOCKED -> "screen.mmdlib.machine.blocked";
                case HELD -> "screen.mmdlib.machine.held";
                default -> null;
            };
            if (key != null) warnings.add(Component.translatable(
                    "screen.mmdlib.machine.processor_warning",
                    processor.displayName(),
                    Component.translatable(key)));
        }
        return List.copyOf(warnings);
    }

    /**
     * Both getters read the default processor, selected with an empty Optional, and report 0 when
     * there is none.
     */
    public int getProgress() { return features.processor(Optional.empty()).map(RecipeProcessor::progress).orElse(0); }
    public int getTime() { return features.processor(Optional.empty()).map(RecipeProcessor::time).orElse(0); }
    /**
     * Indices count into allProcessors. An out-of-range index, or a processor that is not a
     * RecipeProcessor, gives 0; for example, index 3 with two processors returns 0.
     */
    public int getProgress(int processorIndex) {
        var processors = features.allProcessors();
        return processorIndex >= 0 && processorIndex < processors.size()
                && processors.get(processorIndex) instanceof RecipeProcessor processor ? processor.progress() : 0;
    }
    public int getTime(int processorIndex) {
        var processors = features.allProcessors();
        return processorIndex >= 0 && processorIndex < processors.size()
                && processors.get(processorIndex) instanceof RecipeProcessor processor ? processor.time() : 0;
    }
    /** Paused state of the default processor. */
    public boolean getPaused() { return features.findProcessor(Optional.empty()).map(Processor::paused).orElse(false); }

    @Override public final FeatureHost screenFeatures() { return features; }
    /**
     * The energy buffer, when present, comes first, followed by the feature statistics providers;
     * the result is unmodifiable.
     */
    @Override public List<? extends StatsProvider> screenStats() {
        List<StatsProvider> parts = new ArrayList<>();
        if (powerStorage() != null) parts.add(powerStorage());
        parts.addAll(features.statisticsProviders());
        return List.copyOf(parts);
    }
    public final boolean openScreen(Player player) { return ScreenRuntime.open(player, this); }
    /**
     * Returning null means the machine has no lifecycle, and BaseMachine then saves, loads and
     * clears the features and the energy buffer itself.
     */
    protected MachineInventoryLifecycle machineInventory() { return null; }

    /**
     * machineInventory is called afresh on every use, and bindPower is applied before the
     * lifecycle is returned. This way the tick, save, load, clear and drop paths all see the
     * current powerStorage.
     */
    private MachineInventoryLifecycle configuredInventory() {
        MachineInventoryLifecycle inventory = machineInventory();
        if (inventory != null) inventory.bindPower(this, features, powerStorage());
        return inventory;
    }

    /**
     * When a buffer exists, it is also registered on the lifecycle under the "energy" name;
     * otherwise the lifecycle is returned as constructed.
     */
    protected final MachineInventoryLifecycle genericInventory(AutomationInventory automation) {
        MachineInventoryLifecycle inventory = new MachineInventoryLifecycle(this, features, automation, powerStorage());
        return powerStorage() == null ? inventory : inventory.energy("energy", powerStorage());
    }

    /**
     * Returns null when there is no lifecycle or when its automation has no groups.
     */
    @Override public AutomationInventory screenAutomation() {
        MachineInventoryLifecycle inventory = configuredInventory();
        return inventory == null || inventory.automation().groups().isEmpty() ? null : inventory.automation();
    }
    /**
     * Combined with structure readiness in serverTick, so returning false stops processing even
     * when the structure is formed.
     */
    protected boolean processingAllowed() { return true; }
    /**
     * The same policy decides both the redstone warning in getWarnings and whether processing runs
     * while paused.
     */
    protected MachineInventoryLifecycle.PausePolicy pausePolicy() {
        return MachineInventoryLifecycle.PausePolicy.PROCESSING_ONLY;
    }
    protected void beforeMachineTick() {}
    protected void afterMachineTick() {}

    public final void serverTick() {
        // Ticks run only on the server side with a level attached.
        if (level == null || level.isClientSide) return;
        if (multiblock() != null) multiblock().tick();
        if (isRemoved()) return; // The multiblock tick may have removed this block entity.
        boolean structureReady = structureReady();
        RedstoneControl redstone = screenRedstone();
        // Read redstone inputs before processing.
        if (redstone != null) redstone.readInputs();
        // The before and after hooks run only while the structure is ready; fluid drains and
        // redstone outputs still run when it is not.
        if (structureReady) beforeMachineTick();
        boolean paused = redstone != null && redstone.paused();
        // With a lifecycle, the paused flag and the policy are passed on separately for the
        // lifecycle to apply. Without one, features tick only if the structure is ready,
        // processing is allowed, and the policy enables processing for the current paused state.
        MachineInventoryLifecycle inventory = configuredInventory();
        if (inventory != null) inventory.tick(
                structureReady && processingAllowed(), paused, pausePolicy(), structureReady);
        else features.tick(level, structureReady && processingAllowed() && pausePolicy().processingEnabled(paused));
        if (structureReady) afterMachineTick();
        FluidStorage fluids = screenFluids();
        if (fluids != null) fluids.tickDrains();
        // Update redstone outputs after the complete tick.
        if (redstone != null) redstone.updateOutputs();
    }


    /**
     * saveMachineData runs after the energy, features and redstone keys are written, so a subclass
     * key of the same name replaces them.
     */
    protected void saveMachineData(CompoundTag tag, HolderLookup.Provider registries) {}
    protected void loadMachineData(CompoundTag tag, HolderLookup.Provider registries) {}
    /** Hook to migrate old machine data before it is loaded; must not return null. */
    protected CompoundTag migrateMachineData(CompoundTag tag, HolderLookup.Provider registries) { return tag; }
    /** Map every serialized value for one automation slot group when its cardinality changed. */
    protected IntUnaryOperator legacySlots(String group, CompoundTag tag) { return IntUnaryOperator.identity(); }
    /**
     * The tag passed to saveClientData is the "mmdlib_machine" compound of the update tag, and
     * loadClientData receives that same compound on the client.
     */
    protected void saveClientData(CompoundTag tag, HolderLookup.Provider registries) {}
    protected void loadClientData(CompoundTag tag, HolderLookup.Provider registries) {}
    /**
     * Sends the same sync as the feature host's sync callback.
     */
    protected final void syncToClient() { FeatureSync.send(this); }

    @Override protected final void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Machine inventory saves both its typed groups and the optional electrical buffer.
        MachineInventoryLifecycle inventory = configuredInventory();
        if (inventory != null) inventory.save(tag, registries);
        else {
            if (powerStorage() != null) tag.put("energy", powerStorage().serializeNBT(registries));
            tag.put("features", features.save(registries.createSerializationContext(NbtOps.INSTANCE)));
        }
        RedstoneControl redstone = screenRedstone();
        if (redstone != null) tag.put("redstone_control", redstone.save(registries));
        saveMachineData(tag, registries);
        if (multiblock() != null) {
            // getCompound yields a detached empty tag when the key is absent, so the put below is
            // what attaches it. When the compound already exists, keys written there by
            // saveMachineData are kept alongside "multiblock".
            CompoundTag machine = tag.getCompound(CLIENT_DATA);
            machine.put("multiblock", multiblock().save());
            tag.put(CLIENT_DATA, machine);
        }
    }

    @Override protected final void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // This branch handles the client payload from getUpdateTag. It reads "multiblock_view"
        // rather than the saved "multiblock" entry, and returns before any migration or full load.
        if (FeatureSync.read(features, tag, registries)) {
            if (multiblock() != null && (level == null || level.isClientSide)) {
                // Client stores only multiblock presentation. The server NBT snapshot keeps its separate name.
                multiblock().readClientState(tag.getCompound(CLIENT_DATA).getCompound("multiblock_view"));
            }
            RedstoneControl redstone = screenRedstone();
            if (redstone != null && tag.contains("redstone_control", Tag.TAG_COMPOUND))
                redstone.loadClient(tag.getCompound("redstone_control"), registries);
            if (tag.contains(CLIENT_DATA, Tag.TAG_COMPOUND)) loadClientData(tag.getCompound(CLIENT_DATA), registries);
            return;
        }
        // The migrated tag becomes the source for every read below; a null result fails with the
        // block entity type's registry key in the message.
        CompoundTag source = Objects.requireNonNull(migrateMachineData(tag, registries),
                () -> "migrateMachineData must return a tag for "
                        + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(getType()));
        super.loadAdditional(source, registries);
        MachineInventoryLifecycle inventory = configuredInventory();
        if (inventory != null) inventory.load(source, registries, this::legacySlots);
        else {
            // Resetting first ensures that a tag without "features" leaves freshly reset features
            // rather than earlier values.
            features.reset();
            if (powerStorage() != null && source.contains("energy")) powerStorage().deserializeNBT(registries, source.get("energy"));
            if (source.contains("features"))
                features.load(registries.createSerializationContext(NbtOps.INSTANCE), source.get("features"));
        }
        RedstoneControl redstone = screenRedstone();
        // The redstone state is read from "redstone_control" when present, otherwise migrated from
        // the "redstone_mode" integer, and otherwise loaded from an empty compound.
        if (redstone != null) {
            if (source.contains("redstone_control"))
                redstone.load(source.getCompound("redstone_control"), registries);
            else if (source.contains("redstone_mode")) {
                // For example, a stored mode of 2 migrates as 2, while -1 or 5 migrates as 0.
                int ordinal = source.getInt("redstone_mode");
                // Preserve every valid legacy mode; invalid values fall back to mode 0.
                redstone.migrate(ordinal >= 0 && ordinal <= 2 ? ordinal : 0);
            } else redstone.load(new CompoundTag(), registries);
        }
        loadMachineData(source, registries);
        // The multiblock state is read from "mmdlib_machine" under "multiblock" when present,
        // otherwise from a top-level "multiblock" key.
        if (multiblock() != null) {
            CompoundTag machine = source.getCompound(CLIENT_DATA);
            multiblock().load(machine.contains("multiblock")
                    ? machine.getCompound("multiblock") : source.getCompound("multiblock"), registries);
        }
    }

    @Override public final CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag holds the redstone client form and the "mmdlib_machine" compound with the
        // subclass data and "multiblock_view"; the client branch of loadAdditional reads these.
        // The compound is attached before "multiblock_view" is added to it, which works because
        // the tag holds the same instance.
        CompoundTag tag = FeatureSync.updateTag(features, registries);
        RedstoneControl redstone = screenRedstone();
        if (redstone != null) tag.put("redstone_control", redstone.saveClient(registries));
        CompoundTag machine = new CompoundTag();
        saveClientData(machine, registries);
        tag.put(CLIENT_DATA, machine);
        if (multiblock() != null) machine.put("multiblock_view", multiblock().clientState());
        return tag;
    }

    @Override public final Packet<ClientGamePacketListener> getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override public void clearContent() {
        // A lifecycle clears itself. Otherwise the features are reset, stored energy is set to 0
        // and the block is marked changed; in both cases a sync is sent afterwards.
        MachineInventoryLifecycle inventory = configuredInventory();
        if (inventory != null) inventory.clear();
        else {
            features.reset();
            if (powerStorage() != null) powerStorage().setStored(0);
            setChanged();
        }
        FeatureSync.send(this);
    }

    /** Drops the machine inventory's contents through {@link #recoverResources}. */
    @Override public void dropContents(Level level, BlockPos pos) {
        // Without a lifecycle nothing is dropped and recoverResources is never called.
        MachineInventoryLifecycle inventory = configuredInventory();
        if (inventory != null) inventory.dropContents(payload -> recoverResources(level, pos, payload));
    }

    /** Receives the contents payload written by the inventory lifecycle when dropping. */
    protected abstract void recoverResources(Level level, BlockPos pos, CompoundTag resources);
}
