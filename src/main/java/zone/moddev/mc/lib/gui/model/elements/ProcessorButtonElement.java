/*
 * Models a button that pauses or resumes a recipe processor on a ScreenHost block entity, picked
 * by an optional processor key. Checks run in stages: validate rejects a blank key, a caption on a
 * flat button and any value, max, click, interaction or jei-recipes setting, and validateHostType,
 * validateBindings and validateHost then check the host class, the declared processor keys and
 * that the processor resolves. snapshot packs the processor state's wire value with a redstone
 * conflict code, and the icon, label, tooltip and badge methods decode those two objects again.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.api.redstone.RedstoneControl;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.ElementSnapshot;
import zone.moddev.mc.lib.gui.model.ProcessorButtonState;
import zone.moddev.mc.lib.gui.model.Text;
import zone.moddev.mc.lib.gui.runtime.ScreenClick;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.machine.feature.Processor;

public record ProcessorButtonElement(Common common, Optional<String> processorKey,
        Optional<Text> text, boolean flat) implements ButtonControl {
    /**
     * Short form: no caption and flat, which passes the flat-caption check in validate.
     */
    public ProcessorButtonElement(Common common, Optional<String> processorKey) {
        this(common, processorKey, Optional.empty(), true);
    }

    public ProcessorButtonElement {
        common = Objects.requireNonNull(common);
        processorKey = Objects.requireNonNull(processorKey);
        text = Objects.requireNonNull(text);
    }

    @Override public void validate() {
        ButtonControl.super.validate();
        // An absent key is allowed and is passed to findProcessor as empty; only a present but
        // blank key fails.
        if (processorKey.filter(String::isBlank).isPresent())
            throw new IllegalArgumentException("processor-key must not be blank");
        if (flat && text.isPresent()) throw new IllegalArgumentException(
                "A flat button uses an icon, not a text caption");
        // The button supplies its own value, click action and tooltips, so these Common settings
        // are refused.
        if (common.value().isPresent() || common.max().isPresent() || common.clicks().any()
                || common.interaction().isPresent() || !common.jeiRecipes().isEmpty())
            throw new IllegalArgumentException(
                    "<processor-button> owns its state and click action; value, max, click handlers, interaction and jei-recipes are not allowed");
    }
    @Override public void validateHostType(Class<?> host) {
        if (!ScreenHost.class.isAssignableFrom(host))
            throw new IllegalArgumentException("<processor-button> requires a ScreenHost");
    }
    @Override public void validateHost(ScreenHost host) {
        // Called only for its exception: fails early when the host has no features or no processor
        // resolves.
        processor(host);
    }
    @Override public void validateBindings(java.util.Map<String, Set<String>> bindings) {
        // A missing processors entry counts as an empty set, so any present key then fails; an
        // absent key skips the check.
        if (processorKey.isPresent() && !bindings.getOrDefault("processors", Set.of())
                .contains(processorKey.get()))
            throw new IllegalArgumentException("Unknown processor-key: " + processorKey.get());
    }

    private Processor<?> processor(ScreenHost host) {
        // Both a null feature set and a failed lookup raise IllegalArgumentException; the message
        // names the key when one was given.
        if (host.screenFeatures() == null)
            throw new IllegalArgumentException("<processor-button> requires at least one recipe processor");
        return host.screenFeatures().findProcessor(processorKey)
                .orElseThrow(() -> new IllegalArgumentException(processorKey
                        .map(key -> "Unknown processor-key: " + key)
                        .orElse("<processor-button> requires at least one recipe processor")));
    }

    @Override public boolean interactive() { return true; }
    @Override public boolean interact(ScreenClick click) {
        // Only button 0 with option 0 on a ScreenHost toggles, yet every click returns true as
        // handled.
        if (click.button() == 0 && click.option() == 0
                && click.menu().blockEntity instanceof ScreenHost host) {
            var processor = processor(host);
            host.screenFeatures().setProcessorPaused(processor.key(), !processor.paused());
        }
        return true;
    }
    @Override public Optional<ElementSnapshot> snapshot(ScreenHost host) {
        var processor = processor(host);
        var redstone = host.screenRedstone();
        // Conflict code: 0 none, 1 when a side reads redstone and redstone pauses a running
        // processor, 2 when the processor is paused but redstone does not pause it. The first READ
        // side with a mismatch decides; without redstone control it stays 0.
        int conflict = 0;
        if (redstone != null) for (int side = 0; side < 6; side++)
            if (redstone.mode(side) == RedstoneControl.Mode.READ
                    && redstone.paused() != processor.paused()) {
                conflict = redstone.paused() ? 1 : 2;
                break;
            }
        return Optional.of(new ElementSnapshot(ProcessorButtonState.of(processor).wireValue(), conflict));
    }
    @Override public Optional<ResourceLocation> iconFor(Object value) {
        // Values that fromWire cannot decode fall back to PAUSED, here and in labelFor.
        return Optional.of(ProcessorButtonState.fromWire(value).orElse(ProcessorButtonState.PAUSED).icon());
    }
    @Override public Optional<Text> labelFor(Object value) {
        return Optional.of(new Text(ProcessorButtonState.fromWire(value)
                .orElse(ProcessorButtonState.PAUSED).label(), Optional.empty()));
    }
    @Override public Optional<Text> tooltipText() {
        // A model tooltip wins; otherwise the generic toggle key is used, with tooltipArguments
        // filling its action.
        return common.tooltip().or(() -> Optional.of(new Text("screen.mmdlib.processor.toggle", Optional.empty())));
    }
    @Override public Map<String, Text> tooltipArguments(Object value,
            Object conflict) {
        return ProcessorButtonState.fromWire(value)
                .map(state -> Map.of("action", new Text(state.action(), Optional.empty())))
                .orElse(Map.of());
    }
    /**
     * Takes the snapshot's conflict code: any positive number is a conflict, a non-number never
     * is.
     */
    public boolean conflict(Object value) { return value instanceof Number number && number.intValue() > 0; }
    @Override public Optional<ResourceLocation> badge(Object value, Object conflict) {
        return conflict(conflict) ? Optional.of(ResourceLocation.parse("mmdlib:icon_processor_conflict"))
                : Optional.empty();
    }
    @Override public List<Component> valueTooltip(Object value, Object conflict) {
        // Code 1 maps to the redstone message; any other positive code, which snapshot only emits
        // as 2, to the manual one.
        return !conflict(conflict) ? List.of() : List.of(Component.translatable(
                ((Number) conflict).intValue() == 1
                        ? "screen.mmdlib.processor.conflict.redstone"
                        : "screen.mmdlib.processor.conflict.manual"));
    }
}
