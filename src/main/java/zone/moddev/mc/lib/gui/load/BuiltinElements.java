/*
 * Defines the built-in tags of the screen markup and the reader that turns each parsed tag into a
 * GUI model object. Most tags are static ElementType constants made by builtin(), which ties a
 * name in ScreenSchemas.NAMESPACE to a reader taking a ScreenXml and to group names such as
 * "widget", "slots", "buttons", "controls" or "dock". register() then adds these constants to a
 * ScreenTags registry, along with the document root, data, placeholder and fill tags. Readers pull
 * attributes through ScreenXml and recurse into nested tags through x.read and x.children, so each
 * nested tag goes through its own reader. Group names are used further on: screen() sorts its
 * children by the "dock" and "controls" groups.
 */
package zone.moddev.mc.lib.gui.load;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.xml.namespace.QName;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.api.automation.FilterControl;
import zone.moddev.mc.lib.gui.ElementType;
import zone.moddev.mc.lib.gui.model.Align;
import zone.moddev.mc.lib.gui.model.Common;
import zone.moddev.mc.lib.gui.model.Edge;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Orientation;
import zone.moddev.mc.lib.gui.model.PopoutKind;
import zone.moddev.mc.lib.gui.model.ProgressDirection;
import zone.moddev.mc.lib.gui.model.SlotKind;
import zone.moddev.mc.lib.gui.model.SlotSize;
import zone.moddev.mc.lib.gui.model.Text;
import zone.moddev.mc.lib.gui.model.ViewRef;
import zone.moddev.mc.lib.gui.model.containers.BoxElement;
import zone.moddev.mc.lib.gui.model.containers.ColouredGroupElement;
import zone.moddev.mc.lib.gui.model.containers.ContainerInventoryElement;
import zone.moddev.mc.lib.gui.model.containers.ContextElement;
import zone.moddev.mc.lib.gui.model.containers.GroupElement;
import zone.moddev.mc.lib.gui.model.containers.InventoryControlsElement;
import zone.moddev.mc.lib.gui.model.containers.InventoryElement;
import zone.moddev.mc.lib.gui.model.containers.NavigableElement;
import zone.moddev.mc.lib.gui.model.containers.PlayerArmourElement;
import zone.moddev.mc.lib.gui.model.containers.PlayerInventoryElement;
import zone.moddev.mc.lib.gui.model.containers.PlayerOffhandElement;
import zone.moddev.mc.lib.gui.model.containers.PlayerSlotsElement;
import zone.moddev.mc.lib.gui.model.containers.RadioGroupElement;
import zone.moddev.mc.lib.gui.model.containers.SideTabElement;
import zone.moddev.mc.lib.gui.model.containers.SpacerElement;
import zone.moddev.mc.lib.gui.model.containers.UpgradesDrawerElement;
import zone.moddev.mc.lib.gui.model.containers.ViewElement;
import zone.moddev.mc.lib.gui.model.elements.AnimatedSpriteElement;
import zone.moddev.mc.lib.gui.model.elements.BoundButtonElement;
import zone.moddev.mc.lib.gui.model.elements.ButtonControl;
import zone.moddev.mc.lib.gui.model.elements.ButtonElement;
import zone.moddev.mc.lib.gui.model.elements.CheckboxElement;
import zone.moddev.mc.lib.gui.model.elements.ContainerSlotElement;
import zone.moddev.mc.lib.gui.model.elements.CustomElement;
import zone.moddev.mc.lib.gui.model.elements.CycleButtonElement;
import zone.moddev.mc.lib.gui.model.elements.EnergyGaugeElement;
import zone.moddev.mc.lib.gui.model.elements.EntityPortraitElement;
import zone.moddev.mc.lib.gui.model.elements.FluidTankElement;
import zone.moddev.mc.lib.gui.model.elements.GaugeElement;
import zone.moddev.mc.lib.gui.model.elements.GhostSlotElement;
import zone.moddev.mc.lib.gui.model.elements.ItemSlotElement;
import zone.moddev.mc.lib.gui.model.elements.LabelElement;
import zone.moddev.mc.lib.gui.model.elements.MeterElement;
import zone.moddev.mc.lib.gui.model.elements.PopoutElement;
import zone.moddev.mc.lib.gui.model.elements.ProcessorButtonElement;
import zone.moddev.mc.lib.gui.model.elements.ProgressElement;
import zone.moddev.mc.lib.gui.model.elements.ProgressSpriteElement;
import zone.moddev.mc.lib.gui.model.elements.RadioElement;
import zone.moddev.mc.lib.gui.model.elements.RecipeSelectorElement;
import zone.moddev.mc.lib.gui.model.elements.SideConfigElement;
import zone.moddev.mc.lib.gui.model.elements.SlotElement;
import zone.moddev.mc.lib.gui.model.elements.SpriteElement;
import zone.moddev.mc.lib.gui.model.elements.UpgradeSlotElement;
import zone.moddev.mc.lib.gui.model.elements.WorkingAreaButtonElement;

/// Built-in element factories and tag registrations.
public final class BuiltinElements {
    private BuiltinElements() {
    }

    /**
     * Qualifies a local tag name with ScreenSchemas.NAMESPACE, so builtin() and the extra tags
     * added with withXml all share one namespace.
     */
    private static QName name(final String local) {
        return new QName(ScreenSchemas.NAMESPACE, local);
    }

    /**
     * Pairs the qualified tag with a schema entry in the ELEMENT role. The groups given here are
     * tested later through tag.groups(), so a group changes where an element ends up; for example,
     * "dock" sends it to a screen's tabs.
     */
    private static <E extends Element> ElementType<E> builtin(
            final String local, final Class<E> value, final Function<ScreenXml, E> read, final String... groups) {
        return ElementType.xml(name(local), ScreenSchemas.builtin(
                local, value, read, ScreenTag.Role.ELEMENT, groups));
    }

    /**
     * Registers each element constant, then the tags that have no ElementType of their own: the
     * document root, the two DATA tags, and tags whose readers only raise errors. Calling this
     * static method from outside the class first completes class initialization, so every constant
     * in the list is already built.
     */
    static void register(final ScreenTags tags) {
        for (final var element : List.of(BOX, SPACER, INVENTORY_CONTROLS, CUSTOM, GROUP, INVENTORY, SLOT, UPGRADE_SLOT,
                GHOST_SLOT, LEGACY_GAUGE, ENERGY_GAUGE, METER, SPRITE, ANIMATED_SPRITE, PROGRESS_SPRITE,
                COLOURED_GROUP, PROGRESS, LABEL, ENTITY_PORTRAIT, PROCESSOR_BUTTON, WORKING_AREA_BUTTON,
                RECIPE_SELECTOR, BUTTON, CYCLE_BUTTON, CHECKBOX, RADIO_GROUP, RADIO, CONTEXT, VIEW, SIDE_CONFIG,
                PLAYER_INVENTORY, PLAYER_ARMOUR, PLAYER_OFFHAND, SIDE_TAB, UPGRADES_DRAWER, POPOUT, FLUID_TANK)) {
            // Each ElementType adds its own tag entries to the registry.
            element.register(tags);
        }
        // machine-upgrades is known to the schema in the widget group, but its reader always
        // throws. Any machine-upgrades node that reaches it fails with this message.
        tags.register("machine-upgrades", ScreenSchemas.builtin("machine-upgrades", Element.class,
                x -> {
                    throw x.error("machine-upgrades requires a machine definition; use ordinary inventories for an explicit layout");
                }, ScreenTag.Role.ELEMENT, "widget"));
        // The DOCUMENT-role root tag; its children are read by screen() below.
        tags.register("screen", ScreenSchemas.builtin(
                "screen", zone.moddev.mc.lib.gui.model.Screen.class, BuiltinElements::screen, ScreenTag.Role.DOCUMENT));
        // DATA-role tag read into the private Property record; customElement() collects these into
        // its property map.
        tags.register("property", ScreenSchemas.builtin(
                "property", Property.class, x -> new Property(x.attribute("name"), x.attribute("value")), ScreenTag.Role.DATA));
        // DATA-role entries read by CYCLE_BUTTON through x.children(Mode.class). icon, label and
        // action are unwrapped with orElseThrow, so a missing one fails the read; tooltip stays
        // optional.
        tags.register("cycle-mode", ScreenSchemas.builtin("cycle-mode", CycleButtonElement.Mode.class,
                x -> new CycleButtonElement.Mode(x.integer("value"), x.id("icon").orElseThrow(),
                        x.text("label").orElseThrow(), x.text("tooltip"), x.id("action").orElseThrow()),
                ScreenTag.Role.DATA));
        // Placeholder and fill nodes have their own roles, and both readers only throw. Reading
        // either one here means it was not expanded before element reading, as the messages state.
        tags.register("placeholder", ScreenSchemas.builtin("placeholder", Object.class,
                x -> {
                    throw x.error("Unexpanded placeholder");
                }, ScreenTag.Role.PLACEHOLDER, "widget"));
        tags.register("fill", ScreenSchemas.builtin("fill", Object.class,
                x -> {
                    throw x.error("Unexpanded fill");
                }, ScreenTag.Role.FILL));
    }

    /**
     * Private carrier for one property tag, registered under Property.class so that
     * customElement() can ask x.read for that type.
     */
    private record Property(String name, String value) {
    }

    /**
     * Reads each direct child as an Element and sorts it by the groups of its tag: children in
     * "dock" become tabs, and the rest form the body in document order. At least one body element
     * must be outside the "controls" group. For example, a screen holding only inventory-controls
     * and a side-tab fails below, while adding one vbox lets it pass.
     */
    private static zone.moddev.mc.lib.gui.model.Screen screen(final ScreenXml x) {
        final List<Element> body = new ArrayList<>();
        final List<Element> tabs = new ArrayList<>();
        var ordinary = false;
        for (final var child : x.node().children()) {
            final var tag = x.tags().require(child);
            final var element = x.read(child, Element.class);
            if (tag.groups().contains("dock")) tabs.add(element);
            else {
                body.add(element);
                // Controls-group elements such as inventory-controls stay in the body, but they do
                // not satisfy the body requirement.
                if (!tag.groups().contains("controls")) ordinary = true;
            }
        }
        if (!ordinary) throw x.error("A screen requires at least one body element");
        // The player-inventory flag is on unless inventory is exactly "none"; an absent value or
        // any other value, including "default", keeps it on. title is required through
        // orElseThrow.
        return new zone.moddev.mc.lib.gui.model.Screen(x.screenId(), x.node().source(), x.text("title").orElseThrow(),
                x.attribute("block-entity"), !x.optional("inventory").orElse("default").equals("none"),
                body, tabs, x.origins());
    }

    /**
     * Used by fluid-tank and by the gauge tag when it has a tank attribute, so both reject color.
     * The tank index is required and length defaults to 8. The drain button is on when
     * drain-button is absent; when it is present, its flag value decides.
     */
    private static FluidTankElement fluidTank(final ScreenXml x) {
        if (x.optional("color").isPresent()) throw x.error("A fluid tank uses its fluid texture");
        return new FluidTankElement(x.common(), x.integer("tank"), x.enumValue(Orientation.class, "orientation"),
                x.length(8), x.optional("drain-button").isEmpty() || x.flag("drain-button"));
    }

    /**
     * Collects property children in document order, using a LinkedHashMap, and rejects a repeated
     * name. Each child must read as a Property. type is required, and width and height default to
     * 1.
     */
    private static CustomElement customElement(final ScreenXml x) {
        final var properties = new LinkedHashMap<String, String>();
        for (final var child : x.node().children()) {
            final var property = x.read(child, Property.class);
            // putIfAbsent returns the earlier value, so a non-null result means the name is
            // already present; the error reports the duplicate child's own source and line, not
            // those of the custom tag.
            if (properties.putIfAbsent(property.name(), property.value()) != null) {
                throw new ScreenException(child.source(), child.line(), "Duplicate widget property: " + property.name());
            }
        }
        return new CustomElement(x.common(), x.id("type").orElseThrow(),
                x.size("width", 1), x.size("height", 1), properties);
    }

    /**
     * One ElementType serves both vbox (vertical true) and hbox (false) through withXml, so both
     * tags produce a BoxElement in the widget group.
     */
    public static final ElementType<BoxElement> BOX = builtin("vbox", BoxElement.class,
            x -> box(x, true), "widget").withXml(name("hbox"), ScreenSchemas.builtin("hbox", BoxElement.class,
            x -> box(x, false), ScreenTag.Role.ELEMENT, "widget"));
    /**
     * padding and spacing default to 0 and align is read as an Align; children are read
     * recursively through their own tag readers.
     */
    private static BoxElement box(final ScreenXml x, final boolean v) {
        x.node();
        final var c = x.common();
        return new BoxElement(c, v, x.size(
                "padding", 0), x.size("spacing", 0), x.enumValue(Align.class, "align"),
                x.children());
    }
    /**
     * A spacer carries only the common attributes.
     */
    public static final ElementType<SpacerElement> SPACER = builtin("spacer", SpacerElement.class,
            BuiltinElements::spacer, "widget");
    private static SpacerElement spacer(final ScreenXml x) {
        x.node();
        final var c = x.common();
        return new SpacerElement(c);
    }
    /**
     * Its only group is "controls", so screen() keeps it in the body but does not count it toward
     * the required body element.
     */
    public static final ElementType<InventoryControlsElement> INVENTORY_CONTROLS = builtin("inventory-controls",
            InventoryControlsElement.class, BuiltinElements::inventoryControls, "controls");
    private static InventoryControlsElement inventoryControls(final ScreenXml x) {
        x.node();
        final var c = x.common();
        return new InventoryControlsElement(c, x.children());
    }
    public static final ElementType<CustomElement> CUSTOM = builtin(
            "custom", CustomElement.class, BuiltinElements::custom, "widget");
    /**
     * Delegates to customElement(), which does the property parsing.
     */
    private static CustomElement custom(final ScreenXml x) {
        x.node();
        return customElement(x);
    }
    public static final ElementType<GroupElement> GROUP = builtin("group", GroupElement.class,
            BuiltinElements::group, "widget");
    /**
     * label and tint are optional, and padding defaults to 0.
     */
    private static GroupElement group(final ScreenXml x) {
        x.node();
        final var c = x.common();
        return new GroupElement(c, x.text(
                "label"), x.color("tint"), x.size("padding", 0), x.children());
    }
    public static final ElementType<InventoryElement> INVENTORY = builtin("inventory", InventoryElement.class,
            BuiltinElements::inventory, "widget");
    /**
     * Takes either explicit slot children or slots generated from count, never both. Each
     * generated slot is a synthetic slot node read through the normal slot reader, so it gets the
     * same defaults and checks as a hand-written slot.
     */
    private static InventoryElement inventory(final ScreenXml x) {
        final var n = x.node();
        final var c = x.common();
        var children = x.children();
        if (n.attributes().containsKey("count")) {
            if (!children.isEmpty()) throw x.error("An inventory cannot combine count with explicit slots");
            final var count = x.integer("count");
            // Bounds are inclusive: a count of 0 or 4097 is rejected, while 1 and 4096 pass.
            if (count < 1 || count > 4096) throw x.error("Inventory count must be 1..4096");
            final var generated = new ArrayList<Element>();
            // Slot ids use the element's id when it is set, otherwise the storage attribute. For
            // example, storage="input", count 3 and no id give input_0, input_1 and input_2 at
            // indices 0, 1 and 2. The orElse argument is evaluated in every case, so storage is
            // read even when an id is given.
            final var prefix = c.id().orElse(x.attribute("storage"));
            for (var index = 0; index < count; index++) {
                final var attributes = new LinkedHashMap<String, String>();
                attributes.put("id", prefix + "_" + index);
                attributes.put("index", Integer.toString(index));
                attributes.put("kind", "normal");
                attributes.put("size", "normal");
                attributes.put("item-size", "16");
                // slot-icon and slot-tooltip are copied onto each generated slot as its icon and
                // tooltip.
                x.optional("slot-icon").ifPresent(icon -> attributes.put("icon", icon));
                x.optional("slot-tooltip").ifPresent(tooltip -> attributes.put("tooltip", tooltip));
                // Synthetic nodes have no children and reuse the inventory's source, line and
                // namespace, so errors from a generated slot point at the inventory tag.
                generated.add(x.read(new ScreenReader.Node("slot", attributes, List.of(),
                        n.source(), n.line(), n.namespace()), Element.class));
            }
            // List.copyOf makes the generated list unmodifiable before it replaces the empty
            // explicit children.
            children = List.copyOf(generated);
        } else if (n.attributes().containsKey("slot-icon") ||
                n.attributes().containsKey("slot-tooltip")) {
            // Without count these attributes have no generated slots to apply to, so they are
            // rejected.
            throw x.error("slot-icon and slot-tooltip require generated inventory slots");
        }
        // columns is required in both modes, spacing defaults to 0, and selection-color falls back
        // to the given constant.
        return new InventoryElement(c, n.attributes().get("storage"), x.integer(
                "columns"), x.size("spacing", 0), children, x.color("selection-color").orElse(0xFF55FF88));
    }
    /**
     * Used by the slot, item-slot, ghost-slot and upgrade-slot readers. It builds the appearance
     * first, then picks the class: the ghost flag or a kind resolving to SlotKind.GHOST gives a
     * GhostSlotElement, and any other kind gives an ItemSlotElement that keeps that kind.
     */
    private static SlotElement slot(final ScreenXml x, final boolean ghost) {
        final var n = x.node();
        final var c = x.common();
        // background defaults to mmdlib:slot, ghost-alpha to 0.42 and item-size to 16. ghost-alpha
        // goes through Float.parseFloat, so a non-numeric value throws NumberFormatException.
        final var appearance = new SlotElement.Appearance(x.enumValue(SlotSize.class, "size"),
                x.color("tint"), x.id("icon"), x.id(
        "background").orElse(ResourceLocation.parse("mmdlib:slot")),
                Float.parseFloat(n.attributes().getOrDefault("ghost-alpha", ".42")),
                x.id("icon-atlas"), x.size("item-size", 16));
        final var kind = x.enumValue(SlotKind.class, "kind");
        return ghost || kind == SlotKind.GHOST
                ? new GhostSlotElement(c, x.integer("index"), appearance)
                : new ItemSlotElement(c, x.integer("index"), kind, appearance);
    }
    /**
     * slot and item-slot are two tags for the same reader, and both are in the widget and slots
     * groups.
     */
    public static final ElementType<SlotElement> SLOT = builtin("slot", SlotElement.class,
            x -> slot(x, false), "widget", "slots").withXml(
            name("item-slot"), ScreenSchemas.builtin(
            "item-slot", SlotElement.class, x -> slot(x, false), ScreenTag.Role.ELEMENT, "widget", "slots"));
    /**
     * Calls slot() only for its appearance, so upgrade slots accept the same appearance
     * attributes. item-tag must parse as a ResourceLocation, and max-stack-size defaults to 1 and
     * goes through Integer.parseInt.
     */
    public static final ElementType<UpgradeSlotElement> UPGRADE_SLOT = builtin("upgrade-slot", UpgradeSlotElement.class,
            x -> new UpgradeSlotElement(x.common(), x.integer("index"), slot(x, false).appearance(),
                    ResourceLocation.parse(x.attribute("item-tag")),
                    x.optional("max-stack-size").map(Integer::parseInt).orElse(1)), "widget", "slots");
    /**
     * The cast holds because slot() with ghost set to true always returns a GhostSlotElement,
     * whatever the kind attribute says.
     */
    public static final ElementType<GhostSlotElement> GHOST_SLOT = builtin("ghost-slot", GhostSlotElement.class,
            x -> (GhostSlotElement) slot(x, true), "widget", "slots");
    /**
     * With a tank attribute this returns fluidTank(x). Without one, drain-button is rejected and a
     * plain GaugeElement is built, with length defaulting to 8 and an optional color.
     */
    private static Element gauge(final ScreenXml x) {
        final var n = x.node();
        final var c = x.common();
        if (n.attributes().containsKey("tank")) return fluidTank(x);
        if (x.optional("drain-button").isPresent()) throw x.error("drain-button requires a tank binding");
        return new GaugeElement(c, x.enumValue(Orientation.class, "orientation"), x.length(8), x.color("color"));
    }
    /**
     * Typed as Element because the gauge tag can yield either a FluidTankElement or a
     * GaugeElement.
     */
    public static final ElementType<Element> LEGACY_GAUGE = builtin(
            "gauge", Element.class, BuiltinElements::gauge, "widget");
    /**
     * Unlike the plain gauge, color is required here; length still defaults to 8.
     */
    private static EnergyGaugeElement energyGauge(final ScreenXml x) {
        x.node();
        final var c = x.common();
        return new EnergyGaugeElement(c, x.enumValue(Orientation.class, "orientation"),
                x.length(8), x.color("color").orElseThrow());
    }
    public static final ElementType<EnergyGaugeElement> ENERGY_GAUGE = builtin("energy-gauge",
            EnergyGaugeElement.class, BuiltinElements::energyGauge, "widget");
    /**
     * thickness and color are required. length defaults to 4, segment to 1 and gap to 0, and
     * gap-color stays optional.
     */
    private static MeterElement meter(final ScreenXml x) {
        x.node();
        final var c = x.common();
        return new MeterElement(c, x.enumValue(Orientation.class, "orientation"), x.integer(
                "thickness"), x.length(4), x.color("color").orElseThrow(),
                x.size("segment", 1), x.size("gap", 0), x.color("gap-color"));
    }
    public static final ElementType<MeterElement> METER = builtin("meter", MeterElement.class,
            BuiltinElements::meter, "widget");
    /**
     * sprite is required, the size defaults to 1 by 1, and tint defaults to -1 (all bits set) when
     * absent.
     */
    private static SpriteElement sprite(final ScreenXml x) {
        x.node();
        final var c = x.common();
        return new SpriteElement(c, x.id("sprite").orElseThrow(), x.size(
                "width", 1), x.size("height", 1), x.color("tint").orElse(-1));
    }
    public static final ElementType<SpriteElement> SPRITE = builtin("sprite", SpriteElement.class,
            BuiltinElements::sprite, "widget");
    /**
     * frames is split into words, each parsed in order as a ResourceLocation, and ticks-per-frame
     * is required. loop is on only for "true" or "1": it defaults to "false" when absent, and any
     * other text, such as "yes", also means off.
     */
    private static AnimatedSpriteElement animatedSprite(final ScreenXml x) {
        final var n = x.node();
        final var c = x.common();
        return new AnimatedSpriteElement(c, x.words("frames").stream().map(
                ResourceLocation::parse).toList(), x.size("width", 1),
                x.size("height", 1), x.color("tint").orElse(-1), x.integer(
                "ticks-per-frame"), Set.of("true", "1").contains(n.attributes().getOrDefault("loop", "false")));
    }
    public static final ElementType<AnimatedSpriteElement> ANIMATED_SPRITE = builtin(
            "animated-sprite", AnimatedSpriteElement.class, BuiltinElements::animatedSprite, "widget");
    /**
     * background and foreground sprites are required, and both tints default to -1. The last
     * constructor argument is always false in this reader.
     */
    private static ProgressSpriteElement progressSprite(final ScreenXml x) {
        x.node();
        final var c = x.common();
        return new ProgressSpriteElement(c, x.id("background").orElseThrow(),
                x.id("foreground").orElseThrow(), x.size("width", 1),
                x.size("height", 1), x.enumValue(ProgressDirection.class, "direction"),
                x.color("tint").orElse(-1), x.color("background-tint").orElse(-1), false);
    }
    public static final ElementType<ProgressSpriteElement> PROGRESS_SPRITE = builtin("progress-sprite",
            ProgressSpriteElement.class, BuiltinElements::progressSprite, "widget");
    /**
     * Wraps exactly one element: only the first child is read and any further children are
     * ignored. With no children, getFirst throws NoSuchElementException. color is required.
     */
    private static ColouredGroupElement colouredGroup(final ScreenXml x) {
        final var n = x.node();
        final var c = x.common();
        return new ColouredGroupElement(c, x.color("color").orElseThrow(),
                x.read(n.children().getFirst(), Element.class));
    }
    public static final ElementType<ColouredGroupElement> COLOURED_GROUP = builtin("coloured-group",
            ColouredGroupElement.class, BuiltinElements::colouredGroup, "widget");
    /**
     * icon and processor-key are optional, and direction is read as a ProgressDirection.
     */
    private static ProgressElement progress(final ScreenXml x) {
        final var n = x.node();
        final var c = x.common();
        return new ProgressElement(c, x.id("icon"), x.enumValue(ProgressDirection.class, "direction"),
                Optional.ofNullable(n.attributes().get("processor-key")));
    }
    public static final ElementType<ProgressElement> PROGRESS = builtin("progress", ProgressElement.class,
            BuiltinElements::progress, "widget");
    /**
     * text is optional and passed as null when absent. width and height are read only when
     * present, so a missing one becomes 0 rather than going through x.size.
     */
    private static LabelElement label(final ScreenXml x) {
        final var n = x.node();
        final var c = x.common();
        return new LabelElement(c, x.text(
                "text").orElse(null), Optional.ofNullable(n.attributes().get("variable")),
                n.attributes().containsKey(
        "width") ? x.size("width", 0) : 0, n.attributes().containsKey("height") ? x.size("height", 0) : 0,
                x.flag("translate-lines"));
    }
    public static final ElementType<LabelElement> LABEL = builtin("label", LabelElement.class,
            BuiltinElements::label, "widget");
    /**
     * variable is required, the size defaults to 1 by 1, and empty-text is optional.
     */
    public static final ElementType<EntityPortraitElement> ENTITY_PORTRAIT = builtin("entity-portrait",
            EntityPortraitElement.class, x -> new EntityPortraitElement(x.common(), x.attribute("variable"),
                    x.size("width", 1), x.size("height", 1), x.text("empty-text")), "widget");
    /**
     * flat defaults to true here, the opposite of button(). Only "true" or "1" count as on, so
     * flat="false" or any other value turns it off.
     */
    private static ProcessorButtonElement processorButton(final ScreenXml x) {
        final var n = x.node();
        final var c = x.common();
        return new ProcessorButtonElement(c, Optional.ofNullable(
                n.attributes().get("processor-key")), x.text("text"),
                Set.of("true", "1").contains(n.attributes().getOrDefault("flat", "true")));
    }
    public static final ElementType<ProcessorButtonElement> PROCESSOR_BUTTON = builtin("processor-button",
            ProcessorButtonElement.class, BuiltinElements::processorButton, "widget", "buttons");
    /**
     * Takes only the common attributes and an optional processor-key.
     */
    public static final ElementType<WorkingAreaButtonElement> WORKING_AREA_BUTTON = builtin("working-area-button",
            WorkingAreaButtonElement.class, x -> new WorkingAreaButtonElement(x.common(),
                    Optional.ofNullable(x.node().attributes().get("processor-key"))), "widget", "buttons");
    /**
     * processor-key is passed as the raw map value, not wrapped in an Optional, so it is null when
     * the attribute is absent.
     */
    public static final ElementType<RecipeSelectorElement> RECIPE_SELECTOR = builtin("recipe-selector",
            RecipeSelectorElement.class, x -> new RecipeSelectorElement(x.common(),
                    x.node().attributes().get("processor-key")), "widget");
    /**
     * Reads the shared button fields, then wraps them in a BoundButtonElement only when processor
     * or enabled-when is present. A button with just text and an icon stays a plain ButtonElement.
     */
    private static ButtonElement button(final ScreenXml x) {
        final var n = x.node();
        final var c = x.common();
        // shows is parsed with ViewRef.parse when present, and icons is split into
        // ResourceLocations. Each word of value-labels passes through x.translationKey and is
        // wrapped in a Text. flat defaults to false.
        final var base = new ButtonElement(c, x.text("text"), x.id("icon"),
                Optional.ofNullable(n.attributes().get("shows")).map(ViewRef::parse),
                x.words("icons").stream().map(ResourceLocation::parse).toList(),
                x.words("value-labels").stream().map(key -> new Text(x.translationKey(key),
                        Optional.empty())).toList(),
                Set.of("true", "1").contains(n.attributes().getOrDefault("flat", "false")));
        if (!n.attributes().containsKey("processor") && !n.attributes().containsKey("enabled-when")) return base;
        return new BoundButtonElement(base, Optional.ofNullable(n.attributes().get("processor")),
                Optional.ofNullable(n.attributes().get("enabled-when")));
    }
    public static final ElementType<ButtonElement> BUTTON = builtin("button", ButtonElement.class,
            BuiltinElements::button, "widget", "buttons");
    /**
     * variable is required, and the modes come from cycle-mode children read as
     * CycleButtonElement.Mode.
     */
    public static final ElementType<CycleButtonElement> CYCLE_BUTTON = builtin("cycle-button",
            CycleButtonElement.class, x -> new CycleButtonElement(x.common(), x.attribute("variable"),
                    x.children(CycleButtonElement.Mode.class)), "widget", "buttons");
    /**
     * The checkbox text is required.
     */
    private static CheckboxElement checkbox(final ScreenXml x) {
        x.node();
        final var c = x.common();
        return new CheckboxElement(c, x.text("text").orElseThrow());
    }
    public static final ElementType<CheckboxElement> CHECKBOX = builtin("checkbox", CheckboxElement.class,
            BuiltinElements::checkbox, "widget");
    /**
     * Children must read as RadioElement, and label is optional.
     */
    private static RadioGroupElement radioGroup(final ScreenXml x) {
        x.node();
        final var c = x.common();
        return new RadioGroupElement(c, x.text("label"), x.children(RadioElement.class));
    }
    public static final ElementType<RadioGroupElement> RADIO_GROUP = builtin("radio-group",
            RadioGroupElement.class, BuiltinElements::radioGroup, "widget");
    private static RadioElement radio(final ScreenXml x) {
        x.node();
        final var c = x.common();
        return new RadioElement(c, x.text("text").orElseThrow());
    }
    /**
     * Registered in the "radios" group rather than "widget", unlike the other controls here.
     */
    public static final ElementType<RadioElement> RADIO = builtin(
            "radio", RadioElement.class, BuiltinElements::radio, "radios");
    /**
     * Children must read as ViewElement.
     */
    private static ContextElement context(final ScreenXml x) {
        x.node();
        final var c = x.common();
        return new ContextElement(c, x.children(ViewElement.class));
    }
    public static final ElementType<ContextElement> CONTEXT = builtin("context", ContextElement.class,
            BuiltinElements::context, "widget");
    private static ViewElement view(final ScreenXml x) {
        x.node();
        final var c = x.common();
        return new ViewElement(c, x.text("title"), x.children());
    }
    /**
     * Registered in the "views" group. A view's title is optional, and its children are ordinary
     * elements.
     */
    public static final ElementType<ViewElement> VIEW = builtin(
            "view", ViewElement.class, BuiltinElements::view, "views");
    /**
     * groups is trimmed and then split on runs of whitespace, so " items  fluids " gives [items,
     * fluids].
     */
    private static SideConfigElement sideConfig(final ScreenXml x) {
        final var n = x.node();
        final var c = x.common();
        return new SideConfigElement(c, List.of(n.attributes().get("groups").trim().split("\\s+")));
    }
    public static final ElementType<SideConfigElement> SIDE_CONFIG = builtin("side-config",
            SideConfigElement.class, BuiltinElements::sideConfig, "widget");
    /**
     * Carries only the common attributes, as do the armour and offhand types below.
     */
    private static PlayerInventoryElement playerInventory(final ScreenXml x) {
        x.node();
        final var c = x.common();
        return new PlayerInventoryElement(c);
    }
    public static final ElementType<PlayerInventoryElement> PLAYER_INVENTORY = builtin(
            "player-inventory", PlayerInventoryElement.class, BuiltinElements::playerInventory, "widget");
    public static final ElementType<PlayerArmourElement> PLAYER_ARMOUR = builtin("player-armour", PlayerArmourElement.class,
            x -> new PlayerArmourElement(x.common()), "widget");
    public static final ElementType<PlayerOffhandElement> PLAYER_OFFHAND = builtin("player-offhand", PlayerOffhandElement.class,
            x -> new PlayerOffhandElement(x.common()), "widget");
    /**
     * upgrades-drawer, side-tab and popout are the dock-group tags, so screen() places them among
     * the tabs rather than the body.
     */
    public static final ElementType<UpgradesDrawerElement> UPGRADES_DRAWER = builtin("upgrades-drawer",
            UpgradesDrawerElement.class, x -> new UpgradesDrawerElement(x.common(), x.children()), "dock");
    private static SideTabElement sideTab(final ScreenXml x) {
        x.node();
        final var c = x.common();
        return new SideTabElement(c, x.enumValue(Edge.class, "edge"), x.children());
    }
    public static final ElementType<SideTabElement> SIDE_TAB = builtin("side-tab", SideTabElement.class,
            BuiltinElements::sideTab, "dock");
    /**
     * kind and edge are read as enums, while icon and text are optional.
     */
    private static PopoutElement popout(final ScreenXml x) {
        x.node();
        final var c = x.common();
        return new PopoutElement(c, x.enumValue(PopoutKind.class, "kind"), x.id("icon"),
                x.enumValue(Edge.class, "edge"), x.text("text"));
    }
    public static final ElementType<PopoutElement> POPOUT = builtin("popout", PopoutElement.class,
            BuiltinElements::popout, "dock");
    public static final ElementType<FluidTankElement> FLUID_TANK = builtin("fluid-tank", FluidTankElement.class,
            BuiltinElements::fluidTank, "widget");

    /**
     * These types come from ElementType.of with only a class, with no tag name, reader or group.
     * They are not in register's list, so no built-in tag is registered for them here.
     */
    public static final ElementType<GaugeElement> GAUGE = ElementType.of(GaugeElement.class);
    public static final ElementType<ButtonControl> BUTTON_CONTROL = ElementType.of(ButtonControl.class);
    public static final ElementType<NavigableElement> NAVIGABLE = ElementType.of(NavigableElement.class);
    public static final ElementType<PlayerSlotsElement> PLAYER_SLOTS = ElementType.of(PlayerSlotsElement.class);
    public static final ElementType<ContainerInventoryElement> CONTAINER_INVENTORY = ElementType.of(
            ContainerInventoryElement.class);
    public static final ElementType<ContainerSlotElement> CONTAINER_SLOT = ElementType.of(
            ContainerSlotElement.class);
    public static final ElementType<FilterControl.Box> FILTER_BOX = ElementType.of(FilterControl.Box.class);
    public static final ElementType<FilterControl.Toggle> FILTER_TOGGLE = ElementType.of(FilterControl.Toggle.class);
    public static final ElementType<FilterControl.Number> FILTER_NUMBER = ElementType.of(FilterControl.Number.class);
    public static final ElementType<FilterControl.Samples> FILTER_SAMPLES = ElementType.of(FilterControl.Samples.class);
    public static final ElementType<FilterControl.Text> FILTER_TEXT = ElementType.of(FilterControl.Text.class);
    public static final ElementType<FilterControl.Custom> FILTER_CUSTOM = ElementType.of(FilterControl.Custom.class);
}
