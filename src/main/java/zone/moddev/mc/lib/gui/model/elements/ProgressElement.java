/*
 * Models a progress arrow fed by a numeric value, measured and drawn through a
 * ProgressSpriteElement that spriteElement builds on demand. With a processor key it also declares
 * one synchronized boolean, OUTPUT_BLOCKED, sampled on the machine side from that processor and
 * read back through outputBlocked(ElementStateView). Binding validation checks the key against the
 * declared processors.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

import zone.moddev.mc.lib.gui.WidgetTypes;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.ProgressDirection;
import zone.moddev.mc.lib.gui.model.ValueContract;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.gui.sync.ElementStateView;
import zone.moddev.mc.lib.gui.sync.ElementSync;
import zone.moddev.mc.lib.gui.sync.SynchronizedElement;
import zone.moddev.mc.lib.gui.value.ValueType;

/**
 * {@code <progress>}: a directional progress arrow driven by a numeric value; with a
 * {@code processorKey} it also syncs whether that processor's output is blocked.
 * */
public record ProgressElement(Common common, Optional<ResourceLocation> icon,
                              ProgressDirection direction,
                              Optional<String> processorKey) implements SynchronizedElement {

    /**
     * Shared by every progress element; its sampler casts the source element back to
     * ProgressElement, and only keyed elements register it through synchronizedValues.
     */
    public static final ElementSync<Boolean> OUTPUT_BLOCKED = ElementSync.field(ResourceLocation.parse(
                    "mmdlib:progress_output_blocked"), ByteBufCodecs.BOOL.cast(),
            1, element -> false)
            .sample(source -> ((ProgressElement) source.element())
                    .outputBlocked(source.machine()))
            .immutable().build();

    /**
     * Keyless form, so nothing is synchronized.
     */
    public ProgressElement(Common common, Optional<ResourceLocation> icon,
                           ProgressDirection direction) {
        this(common, icon, direction, Optional.empty());
    }

    private boolean outputBlocked(BlockEntity machine) {
        // False when the block entity is not a ScreenHost, has no features, the key is absent or
        // names no processor; otherwise the processor answers for the machine's level.
        return machine instanceof ScreenHost host && host.screenFeatures() != null
                && processorKey.flatMap(host.screenFeatures()::processor)
                .map(processor -> processor.outputBlocked(machine.getLevel())).orElse(false);
    }

    public boolean outputBlocked(ElementStateView state) {
        // The key check comes first, so keyless elements never read a sync value they did not
        // declare.
        return processorKey.isPresent() && state.get(this, OUTPUT_BLOCKED);
    }

    @Override public List<ElementSync<?>> synchronizedValues() {
        return processorKey.isPresent() ? List.of(OUTPUT_BLOCKED) : List.of();
    }

    @Override public void validateBindings(Map<String, Set<String>> bindings) {
        processorKey.ifPresent(key -> {
            if (!bindings.getOrDefault("processors", Set.of()).contains(key))
                throw new IllegalArgumentException("Unknown processor-key: " + key);
        });
    }

    /** The underlying progress-sprite primitive (background+filled pair) this element is
     * measured as. */
    public ProgressSpriteElement spriteElement() {
        // Vertical arrows get a 16x24 box, horizontal ones 24x16; e.g. UP with no icon gives 16x24
        // with rotate true. A given icon serves as both background and fill with different
        // background tints, and only the default sprites are rotated.
        boolean vertical = direction == ProgressDirection.UP || direction == ProgressDirection.DOWN;
        return new ProgressSpriteElement(common,
                icon.orElse(ResourceLocation.parse("mmdlib:progress_arrow")),
                icon.orElse(ResourceLocation.parse("mmdlib:progress_arrow_filled")),
                vertical ? 16 : 24, vertical ? 24 : 16, direction, 0xFFFFFFFF,
                icon.isPresent() ? 0xFF404040 : 0xFFFFFFFF, icon.isEmpty());
    }

    @Override
    public int[] measure(TextMeasure text) {
        // Builds a new sprite element on each call; nothing is cached on the record.
        return spriteElement().measure(text);
    }

    @Override
    public Set<ValueType<?>> valueKinds(WidgetTypes widgets) {
        return ValueContract.NUMBERS;
    }

    @Override
    public void validate() {
        SynchronizedElement.super.validate();
        ValueContract.require(this, "a <progress>", true);
        if (processorKey.filter(String::isBlank).isPresent())
            throw new IllegalArgumentException("processor-key must not be blank");
    }
}
