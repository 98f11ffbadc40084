package zone.moddev.mc.lib.gui.model;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import zone.moddev.mc.lib.gui.ElementAction;
import zone.moddev.mc.lib.gui.ElementActions;
import zone.moddev.mc.lib.gui.ElementInteractions;
import zone.moddev.mc.lib.gui.WidgetTypes;
import zone.moddev.mc.lib.gui.layout.LayoutContext;
import zone.moddev.mc.lib.gui.layout.LayoutContribution;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.load.ResourceValidationContext;
import zone.moddev.mc.lib.gui.load.ScreenValidationContext;
import zone.moddev.mc.lib.gui.runtime.ScreenClick;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.gui.value.ValueType;
import zone.moddev.mc.lib.gui.value.ValueTypeRegistry;
import zone.moddev.mc.lib.machine.feature.Processor;

/** Runtime meaning of a GUI element after XML loading. */
public interface Element {
    /**
     * Pixel size of one slot. ScreenXml multiplies "s"-suffixed sizes by this value.
     */
    int SLOT = 18;
    /** Sentinel length meaning "fill". */
    int FILL = -1;

    Common common();

    /** Reports the requested width and height in pixels. */
    default int[] measure(TextMeasure text) {
        // Leaf elements must override this or the width-aware overload.
        throw new IllegalStateException("Element must implement measure: " + getClass().getName());
    }

    /**
     * Falls back to the width-independent measure, so overriding either one is enough.
     */
    default int[] measure(TextMeasure text, int availableWidth) {
        return measure(text);
    }

    /** Assigns measured rectangles to this container's children. */
    default Map<Element, Rect> childLayout(Rect bounds, TextMeasure text) {
        // Leaves get an empty map. A container with children must override this method, or layout
        // fails here.
        if (!children().isEmpty()) {
            throw new IllegalStateException("Container must implement childLayout: " + getClass().getName());
        }
        return Map.of();
    }

    /** Prepares presentation state before layout. */
    default void prepareLayout(LayoutContext context) {
    }

    /** Optional contribution of this element to the surrounding layout. */
    default Optional<LayoutContribution> layoutContribution(LayoutContribution.Context context) {
        return Optional.empty();
    }

    /** Whether this element grows to fill the width left by siblings. */
    default boolean stretchX() {
        return false;
    }

    /** Whether this element grows to fill the height left by siblings. */
    default boolean stretchY() {
        return false;
    }

    /** Whether this element fills an auto-sized containing panel. */
    default boolean stretchToPanel() {
        // Defaults to stretchX, so horizontal stretchers also fill an auto-sized panel.
        return stretchX();
    }

    /** Whether this element is a spacer. */
    default boolean spacer() {
        return false;
    }

    /** Validates this element against the host's type. */
    default void validateHostType(Class<?> hostType) {
    }

    /** Validates this element against its host. */
    default void validateHost(ScreenHost host) {
    }

    default void validateHost(ScreenValidationContext context, ScreenHost host) {
        // The context-aware overload delegates to the host-only check, so overriding either one
        // takes effect.
        validateHost(host);
    }

    /** Validates this element against the handler's concrete binding ids. */
    default void validateBindings(Map<String, Set<String>> bindings) {
    }

    /** Tooltip text arguments supplied by this element. */
    default Map<String, Text> tooltipArguments(Object current, Object maximum) {
        return Map.of();
    }

    /** Tooltip rows describing this element's value. */
    default List<Component> valueTooltip(Object current, Object maximum) {
        return List.of();
    }

    default List<ResourceLocation> clickCallbacks() {
        Common.Clicks clicks = common().clicks();
        // Order is click, right, shift, shift-right; absent ones are skipped. The click sound is
        // never included.
        return Stream.of(clicks.click(), clicks.rightClick(), clicks.shiftClick(), clicks.shiftRightClick())
                .flatMap(Optional::stream)
                .toList();
    }

    /** Resource binding of this element's interaction, if any. */
    default Optional<ResourceBinding> resourceBinding() {
        // Empty when there is no interaction or when its type gives no binding for the target.
        return interaction().flatMap(binding -> ElementInteractions.require(binding.type())
                .resourceBinding(binding.target()));
    }

    /** Validates bindings and resource counts. */
    default void validateResources(ResourceValidationContext context) {
        validateBindings(context.bindings());
        validateResources(context.resources());
    }

    default void validateResources(Map<String, Integer> resources) {
        // When resourceBinding is not overridden, both steps check the same interaction binding.
        // An override adds its own binding on top of the interaction's.
        resourceBinding().ifPresent(binding -> binding.validate(resources));
        interaction()
                .flatMap(binding -> ElementInteractions.require(binding.type()).resourceBinding(binding.target()))
                .ifPresent(binding -> binding.validate(resources));
    }

    /** Runs this element's interaction for a click. */
    default boolean interact(ScreenClick context) {
        // False when there is no interaction.
        return interaction().map(binding -> ElementInteractions.require(binding.type())
                .click(context, binding.target())).orElse(false);
    }

    /** Declares this element's bound client value and capacity. */
    default Optional<ElementSnapshot> snapshot(ScreenHost host) {
        return Optional.empty();
    }

    default Object displayValue(Object value) {
        return value;
    }

    default Component displayText(Object value, boolean showExact) {
        // Goes through displayValue, as fillRatio does, so one displayValue override changes both
        // the text and the fill.
        return Component.literal(DisplayValues.number(displayValue(value), showExact));
    }

    default double fillRatio(Object value, Object maximum) {
        return DisplayValues.ratio(displayValue(value), displayValue(maximum));
    }

    /** Static text reachable through the default tooltip. */
    default Optional<Text> tooltipText() {
        return common().tooltip();
    }

    /** Extra tooltip rows for this element. */
    default List<Component> tooltip(ScreenHost host, ItemStack carried) {
        return List.of();
    }

    /** Appends the default tooltip rows. */
    default void appendTooltip(TooltipContext context, List<Component> rows) {
        context.appendDefaults(rows);
    }

    /** Adds an optional child-specific tooltip. */
    default void appendChildTooltip(TooltipContext context, List<Component> rows) {
    }

    /** Names the groups whose IDs this element anchors or whose member matches it. */
    default List<String> associatedGroups(Screen screen, List<ElementGroup> groups) {
        // A group matches when its anchors contain this element's id. A group without anchors
        // matches instead through its members' type and indices against this element's resource
        // binding. An element with no id can only match that second way.
        return groups.stream()
                .filter(group -> common().id().filter(group.anchors()::contains).isPresent()
                        || group.anchors().isEmpty() && resourceBinding()
                                .filter(binding -> group.members().filter(members ->
                                        members.type().equals(binding.groupType())
                                        && members.indices().contains(binding.index())).isPresent()).isPresent())
                .map(ElementGroup::id)
                .toList();
    }

    /** Names groups that define this container's highlight priority. */
    default List<String> highlightedGroups(Screen screen, List<ElementGroup> groups) {
        return associatedGroups(screen, groups);
    }

    /** Lets a container take over a descendant group highlight for its bounds. */
    default boolean replacesChildHighlight(Screen screen, Element child, String groupId, List<ElementGroup> groups) {
        return false;
    }

    /** Element whose visibility this element follows, if any. */
    default Optional<Element> visibilityAnchor(Screen screen) {
        return Optional.empty();
    }

    default List<Element> children() {
        return List.of();
    }
    /** Declares which runtime value types bind to this element. */
    default Set<ValueType<?>> valueKinds(WidgetTypes widgets) {
        // By default every globally registered binding type is accepted.
        return ValueTypeRegistry.GLOBAL.bindingTypes();
    }

    /** Declares which value family the capacity, maximum, may use. */
    default Set<ValueType<?>> maximumKinds() {
        return ValueContract.NUMBERS;
    }

    /** Validates this element's interaction against its registered type. */
    default void validate() {
        interaction().ifPresent(binding -> ElementInteractions.require(binding.type()).validate(binding.target()));
    }

    /** Fail-fast check that this element's required parts are present. */
    default void validate(WidgetTypes widgets) {
        validate();
    }

    /** Fail-fast check against the rendered screen tree. */
    default void validateScreen(Screen screen) {
    }

    default void validateScreen(ScreenValidationContext context) {
        // The screen check runs before the navigation check.
        validateScreen(context.screen());
        navigation().ifPresent(binding -> binding.validate(context.screen()));
    }

    /** Validates this element against the definition's processors. */
    default void validateDefinition(Map<String, Processor<?>> processors) {
    }

    default void validateDefinition(Map<String, Processor<?>> processors, Map<String, Object> providers) {
        validateDefinition(processors);
    }

    default boolean serverEnabled(@Nullable ScreenHost host, Player player) {
        return true;
    }

    default boolean interactive() {
        return interaction().isPresent();
    }

    default Optional<Interaction> interaction() {
        return common().interaction();
    }

    default Optional<Navigation> navigation() {
        return Optional.empty();
    }

    /** Orientation in which this element fills, if any. */
    default Optional<Orientation> fillOrientation() {
        return Optional.empty();
    }

    /** Whether this element's children are laid out vertically. */
    default boolean verticalChildren(boolean fillsHeight) {
        return true;
    }

    /** Accepts spacers and lets them consume free space. */
    default boolean acceptsSpacers() {
        return false;
    }

    /** Actions exposed by this element. */
    default List<? extends ElementAction<?>> actions() {
        // CLICK is always offered; NAVIGATE only when navigation is present.
        return navigation().isPresent()
                ? List.of(ElementActions.CLICK, Navigation.NAVIGATE)
                : List.of(ElementActions.CLICK);
    }

    default Optional<? extends ElementAction<?>> action(ResourceLocation id) {
        return actions().stream().filter(action -> action.id().equals(id)).findFirst();
    }

    /** Whether the given click option is valid for this element. */
    default boolean validClickOption(int option) {
        // By default only option 0 is accepted.
        return option == 0;
    }

    /** Maps legacy numeric action kinds to actions. */
    default Optional<ElementAction<ElementActions.Click>> legacyAction(int action) {
        // 0 maps to CLICK and 1 to NAVIGATE, but 1 only when navigation is present. Anything else
        // is empty.
        if (action == 1 && navigation().isPresent()) {
            return Optional.of(Navigation.NAVIGATE);
        }
        return action == 0
                ? Optional.of(ElementActions.CLICK)
                : Optional.empty();
    }

    /** Name used in fail-fast validation errors. */
    default String validationName() {
        // Empty unless overridden.
        return "";
    }
}
