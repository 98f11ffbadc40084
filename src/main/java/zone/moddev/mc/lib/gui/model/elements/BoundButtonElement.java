/*
 * A button tied to a named processor and/or an enabled-when condition, whose enabled state is
 * computed on the server and synced to clients through the ENABLED field. Checks run in layers:
 * validate looks at the element alone, validateDefinition compiles the condition against processor
 * defaults and checks click action ids against the named processor, and validateHost repeats these
 * checks against a live host. At runtime serverEnabled feeds ENABLED, enabled reads the synced
 * value back, and interact turns a click into an invocation of a processor action.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Text;
import zone.moddev.mc.lib.gui.model.ViewRef;
import zone.moddev.mc.lib.gui.runtime.ScreenClick;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.gui.sync.ElementStateView;
import zone.moddev.mc.lib.gui.sync.ElementSync;
import zone.moddev.mc.lib.gui.sync.SynchronizedElement;
import zone.moddev.mc.lib.machine.feature.Processor;
import zone.moddev.mc.lib.machine.presentation.VisualCondition;

public final class BoundButtonElement extends ButtonElement implements SynchronizedElement {
    private final Optional<String> processor;
    private final Optional<String> enabledWhen;
    /**
     * One synced boolean per element, false by default; the sample is false unless the source
     * machine is a ScreenHost, in which case it asks serverEnabled for the viewing player.
     */
    public static final ElementSync<Boolean> ENABLED =
            ElementSync.field(
                    ResourceLocation.parse("mmdlib:button_enabled"), StreamCodec.of(
                            (RegistryFriendlyByteBuf buf, Boolean value) -> buf.writeBoolean(value),
                            (RegistryFriendlyByteBuf buf) -> buf.readBoolean()
                    ), 1, element -> false)
            .sample((source, previous) -> source.machine() instanceof ScreenHost host
                    && ((BoundButtonElement) source.element()).serverEnabled(host, source.viewer()))
            .build();

    public BoundButtonElement(
            ButtonElement source, Optional<String> processor, Optional<String> enabledWhen) {
        super(source);
        this.processor = processor;
        this.enabledWhen = enabledWhen;
    }

    public BoundButtonElement(Common common, Optional<Text> text,
                              Optional<ResourceLocation> icon, Optional<ViewRef> shows,
                              List<ResourceLocation> icons, List<Text> labels, boolean flat,
                              Optional<String> processor, Optional<String> enabledWhen) {
        super(common, text, icon, shows, icons, labels, flat);
        this.processor = processor;
        this.enabledWhen = enabledWhen;
    }

    public Optional<String> processor() { return processor; }
    @Override
    public List<ResourceLocation> clickCallbacks() {
        // With a processor, the inherited click callbacks are dropped so clicks go only through
        // the processor path in interact.
        return processor.isPresent() ? List.of() : super.clickCallbacks();
    }
    public Optional<String> enabledWhen() { return enabledWhen; }
    @Override public List<ElementSync<?>> synchronizedValues() { return List.of(ENABLED); }
    /**
     * Reads the last value synced from the server instead of computing it, so a client shows
     * whatever serverEnabled returned at the last sample.
     */
    @Override public boolean enabled(ElementStateView state) { return state.get(this, ENABLED); }

    @Override
    public void validate() {
        super.validate();
        // An absent value is allowed, but a present value that is blank is rejected.
        if (processor.filter(String::isBlank).isPresent()
                || enabledWhen.filter(String::isBlank).isPresent())
            throw new IllegalArgumentException("Empty processor or enabled-when");
        // A processor button must have at least one click action and no interaction, navigation or
        // JEI recipes, since interact consumes the click itself.
        if (processor.isPresent() && (!common().clicks().any()
                || interaction().isPresent() || navigation().isPresent() || !common().jeiRecipes().isEmpty()))
            throw new IllegalArgumentException("Processor buttons require click actions without competing interactions");
    }

    @Override
    public void validateDefinition(Map<String, Processor<?>> processors, Map<String, Object> defaults) {
        // Only default entries whose keys start with "processors." reach the condition compiler,
        // with their keys unchanged.
        var processorDefaults = defaults.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith("processors."))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        enabledWhen.ifPresent(expression -> VisualCondition.compile(expression, processorDefaults));
        // A processor key missing from the definition map fails with IllegalArgumentException
        // naming the key.
        processor.ifPresent(key -> validateActions(Optional.ofNullable(processors.get(key))
                .orElseThrow(() -> new IllegalArgumentException("Unknown processor: " + key))));
    }

    private void validateActions(Processor<?> target) {
        var clicks = common().clicks();
        // Checks all four click slots; empty slots are skipped, and each id that is set must be
        // one of the processor's action keys.
        for (var action : List.of(clicks.click(), clicks.rightClick(), clicks.shiftClick(), clicks.shiftRightClick()))
            action.ifPresent(id -> {
                if (!target.actions().containsKey(id))
                    throw new IllegalArgumentException("Unknown processor action: " + id);
            });
    }

    @Override
    public void validateHost(ScreenHost host) {
        // A host without screen features is rejected before any condition or processor lookup is
        // made on it.
        if (host.screenFeatures() == null)
            throw new IllegalArgumentException("Button binding requires processor state");
        enabledWhen.ifPresent(host.screenFeatures()::condition);
        // Here a processor missing from the host fails with NoSuchElementException from
        // orElseThrow, not IllegalArgumentException.
        processor.ifPresent(key -> validateActions(host.screenFeatures().findProcessor(key).orElseThrow()));
    }

    @Override
    public boolean serverEnabled(ScreenHost host, Player player) {
        // Each missing piece yields false; the condition is checked before the processor, and a
        // button with no processor is enabled once its condition passes.
        if (host == null) return false;
        var features = host.screenFeatures();
        if (features == null) return false;
        if (enabledWhen.isPresent() && !features.condition(enabledWhen.get())) return false;
        if (processor.isEmpty()) return true;
        var target = features.findProcessor(processor.get()).orElse(null);
        if (target == null) return false;
        var clicks = common().clicks();
        // Enabled when any configured action is available to this player; a processor button with
        // no actions set is disabled.
        return List.of(clicks.click(), clicks.rightClick(), clicks.shiftClick(), clicks.shiftRightClick()).stream()
                .flatMap(Optional::stream)
                .anyMatch(id -> target.actionAvailable(id, player));
    }

    @Override
    public boolean interact(ScreenClick click) {
        if (processor.isEmpty()) return super.interact(click);
        // A processor button reports the click as handled even when the block entity is not a
        // ScreenHost and nothing is invoked.
        if (!(click.menu().blockEntity instanceof ScreenHost host)) return true;
        var clicks = common().clicks();
        // Button 0 selects the left-click actions; every other button number selects the
        // right-click ones.
        var normal = click.button() == 0 ? clicks.click() : clicks.rightClick();
        var shifted = click.button() == 0 ? clicks.shiftClick() : clicks.shiftRightClick();
        // A shifted click falls back to the plain action when no shifted one is set: shift plus
        // left click with only click defined runs click.
        var action = click.shift() ? shifted.or(() -> normal) : normal;
        // A processor missing from the host silently does nothing; a result message is shown to
        // the player as an overlay rather than in chat.
        action.ifPresent(id -> host.screenFeatures().findProcessor(processor.get()).ifPresent(target -> {
            var result = target.invoke(id, click.player());
            result.message().ifPresent(message -> click.player().displayClientMessage(message, true));
        }));
        return true;
    }

    @Override
    public boolean equals(Object other) {
        // Builds on ButtonElement.equals, whose exact class check makes the instanceof pass
        // whenever super passes; the pattern supplies the cast.
        return super.equals(other) && other instanceof BoundButtonElement button
                && processor.equals(button.processor) && enabledWhen.equals(button.enabledWhen);
    }

    @Override public int hashCode() { return Objects.hash(super.hashCode(), processor, enabledWhen); }

    @Override public String toString() {
        return super.toString() + "[processor=" + processor + ",enabled-when=" + enabledWhen + "]";
    }
}
