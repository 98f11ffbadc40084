/*
 * A flat button with no text, icon or labels that syncs a snapshot of a processor's working area
 * through the AREA field. On each sample, AREA casts the source element and machine and calls
 * sample. sample resolves the processor through provider and writes the snapshot into a
 * CompoundTag. It always records the dimension, block position, processor key and availability;
 * when an area exists, it also records the range colour and the area box oriented by the block's
 * facing. validateHost calls provider alone, so a missing or unsuitable processor fails at
 * validation rather than on the first sample.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import zone.moddev.mc.lib.api.capabilities.RelativeFace;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Text;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.gui.sync.ElementSync;
import zone.moddev.mc.lib.gui.sync.SynchronizedElement;
import zone.moddev.mc.lib.machine.feature.Processor;
import zone.moddev.mc.lib.machine.feature.WorkingArea;
import zone.moddev.mc.lib.machine.presentation.VisualizerStyle;

/**
 * Flat button bound to a processor's working area. The button itself shows no text or icon; it syncs the area's
 * bounds and color.
 */
public class WorkingAreaButtonElement implements ButtonControl, SynchronizedElement {

    /**
     * Synced under mmdlib:working_area with a compound-tag codec; the factory passed to the
     * builder returns an empty tag, and sampling ignores the previous value.
     */
    public static final ElementSync<CompoundTag> AREA = ElementSync
        .field(ResourceLocation.parse("mmdlib:working_area"),
                ByteBufCodecs.COMPOUND_TAG.cast(),
                1024,
                ignored -> new CompoundTag()
        )
        .sample((source, previous) -> ((WorkingAreaButtonElement) source.element()).sample((ScreenHost) source.machine()))
        .build();

    private final Common common;
    private final Optional<String> processor;

    public WorkingAreaButtonElement(Common common, Optional<String> processor) {
        this.common = common;
        this.processor = processor;
    }

    @Override
    public List<ElementSync<?>> synchronizedValues() {
        return List.of(AREA);
    }

    @Override
    public Common common() {
        return common;
    }

    @Override
    public boolean flat() {
        return true;
    }

    @Override
    public Optional<Text> text() {
        return Optional.empty();
    }

    @Override
    public Optional<ResourceLocation> iconFor(Object value) {
        return Optional.empty();
    }

    @Override
    public Optional<Text> labelFor(Object value) {
        return Optional.empty();
    }

    /**
     * Fails when the host has no features, when no processor matches the optional key, or when the
     * match is not a WorkingArea.Provider.
     */
    private Processor<?> provider(ScreenHost host) {
        if (host.screenFeatures() == null) {
            throw new IllegalArgumentException("Working-area button requires a processor");
        }
        return host.screenFeatures()
            .findProcessor(processor)
            .filter(WorkingArea.Provider.class::isInstance)
            .orElseThrow(() -> new IllegalArgumentException("Processor does not provide a working area"));
    }

    @Override
    public void validateHost(ScreenHost host) {
        provider(host);
    }

    /**
     * The host must also be a BlockEntity, because the cast supplies the level, position and block
     * state.
     */
    private CompoundTag sample(ScreenHost host) {
        var entity = (BlockEntity) host;
        var selected = provider(host);
        WorkingArea area = ((WorkingArea.Provider) selected).workingArea();
        var tag = new CompoundTag();
        tag.putString("dimension", entity.getLevel().dimension().location().toString());
        tag.putLong("origin", entity.getBlockPos().asLong());
        tag.putString("processor", selected.key());
        // When workingArea() returns null, available is false and the colour and box keys are left
        // out.
        tag.putBoolean("available", area != null);
        if (area != null) {
            BlockState state = entity.getBlockState();
            Direction facing = RelativeFace.facing(state);
            // The box is computed from the block position and the facing that RelativeFace reads
            // from the block state, so rotating the block rotates the area.
            AABB bounds = area.bounds(entity.getBlockPos(), facing);
            tag.putInt("color", VisualizerStyle.of(host).rangeColor());
            tag.putDouble("minX", bounds.minX);
            tag.putDouble("minY", bounds.minY);
            tag.putDouble("minZ", bounds.minZ);
            tag.putDouble("maxX", bounds.maxX);
            tag.putDouble("maxY", bounds.maxY);
            tag.putDouble("maxZ", bounds.maxZ);
        }
        return tag;
    }

    @Override
    public String toString() {
        return "WorkingAreaButton[" + common + "," + processor + "]";
    }

}
