/*
 * Shared editable item settings for script-defined items and item modules. The constructor copies
 * stack size, durability, fire resistance, container and delayed-use values out of a base
 * ItemTemplate. Setters and fluent methods change those copies and register event hooks. template
 * rebuilds a full ItemTemplate from them, taking the remaining fields from the base and the events
 * from the inherited event list. Subclasses read template and factoryData only inside build, so
 * edits take effect when build runs.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker.api.data.converter.JSONConverter;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.UseAnim;

import org.openzen.zencode.java.ZenCodeType.Getter;
import org.openzen.zencode.java.ZenCodeType.Method;
import org.openzen.zencode.java.ZenCodeType.Name;
import org.openzen.zencode.java.ZenCodeType.Setter;

import zone.moddev.mc.lib.api.MaterialEvent;
import zone.moddev.mc.lib.api.MaterialEventContexts;
import zone.moddev.mc.lib.api.MaterialEventTypes;
import zone.moddev.mc.lib.common.codecs.ItemTemplate;
import zone.moddev.mc.lib.common.runtime.StandardItems;
import zone.moddev.mc.lib.common.types.FactoryData;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/definitions/ItemProperties")
@Name("mods.mmdlib.ItemProperties")
public abstract class ScriptItemProperties extends ScriptDefinitionProperties {
    /**
     * The template the values were read from. template reuses its fields that scripts cannot edit,
     * including the on-complete action of its delayed use.
     */
    private final ItemTemplate base;
    private int stackSize;
    private int durability;
    private boolean fireResistant;
    private Optional<ResourceLocation> container;
    /**
     * Zero or below means no delayed use. template emits a DelayedUse only when this value is
     * positive.
     */
    private int useDuration;
    /**
     * Holds the UseAnim name as the script gave it, or the lower-case name from the base, or
     * "none" when the base has no delayed use. It matters only when useDuration is positive.
     */
    private String useAnimation;

    ScriptItemProperties(
            ItemTemplate base,
            FactoryData factoryData,
            Set<ResourceLocation> tags
    ) {
        super(tags, base.events(), factoryData);
        this.base = base;
        stackSize = base.stackSize();
        durability = base.damage();
        fireResistant = base.fireResistant();
        container = base.container();
        // Both delayed-use fields fall back together. A base without a DelayedUse gives duration 0
        // and animation "none".
        useDuration = base.delayedUse().map(ItemTemplate.DelayedUse::duration).orElse(0);
        useAnimation = base.delayedUse()
                .map(use -> use.animation().name().toLowerCase(java.util.Locale.ROOT))
                .orElse("none");
    }

    @Getter("useDuration")
    public int getUseDuration() {
        return useDuration;
    }

    @Setter("useDuration")
    public void setUseDuration(int useDuration) {
        // There is no range check. Any value of 0 or below drops the delayed use when the template
        // is rebuilt.
        this.useDuration = useDuration;
    }

    @Getter("useAnimation")
    public String getUseAnimation() {
        return useAnimation;
    }

    @Setter("useAnimation")
    public void setUseAnimation(String useAnimation) {
        // UseAnim.valueOf throws on an unknown name, so a bad value is rejected before it is
        // stored. The string keeps the case the script gave: "bow" and "BOW" are both accepted and
        // stored as written.
        UseAnim.valueOf(useAnimation.toUpperCase(Locale.ROOT));
        this.useAnimation = useAnimation;
    }

    @Method
    public ScriptItemProperties onUseStart(ScriptItemUseHandler handler) {
        return use(MaterialEventTypes.ITEM_USE_START, handler);
    }

    @Method
    public ScriptItemProperties onUseTick(ScriptItemUseHandler handler) {
        return use(MaterialEventTypes.ITEM_USE_TICK, handler);
    }

    @Method
    public ScriptItemProperties onUseStop(ScriptItemUseHandler handler) {
        return use(MaterialEventTypes.ITEM_USE_STOP, handler);
    }

    @Method
    public ScriptItemProperties onUseFinish(ScriptItemUseHandler handler) {
        return use(MaterialEventTypes.ITEM_USE_FINISH, handler);
    }

    private ScriptItemProperties use(MaterialEvent<MaterialEventContexts.ItemUse> event, ScriptItemUseHandler handler) {
        // The adapter wraps each engine ItemUse in a fresh ScriptItemUseContext and calls the
        // script handler with it. The four onUse methods differ only in the event they hook.
        hook(event, handler, (h, use) -> h.handle(new ScriptItemUseContext(use)));
        return this;
    }

    @Method
    public ScriptItemProperties onHit(ScriptHitHandler handler) {
        hook(MaterialEventTypes.ITEM_HIT, handler, (h, hit) -> h.handle(new ScriptHitContext(hit)));
        return this;
    }

    @Method
    public ScriptItemProperties onBreakBlock(ScriptBreakHandler handler) {
        hook(MaterialEventTypes.ITEM_BREAK_BLOCK, handler, (h, broken) -> h.handle(new ScriptBreakContext(broken)));
        return this;
    }

    @Method
    public ScriptItemProperties onRightClick(ScriptItemClickHandler handler) {
        // Right-click events carry a ToolUse context, and ScriptItemClickContext wraps it for the
        // script.
        hook(MaterialEventTypes.TOOL_RIGHT_CLICK, handler, (h, click) -> h.handle(new ScriptItemClickContext(click)));
        return this;
    }

    @Getter("stackSize")
    public int getStackSize() {
        return stackSize;
    }

    @Setter("stackSize")
    public void setStackSize(int stackSize) {
        // There is no clamping. The value goes straight into the rebuilt template.
        this.stackSize = stackSize;
    }

    @Getter("durability")
    public int getDurability() {
        return durability;
    }

    @Setter("durability")
    public void setDurability(int durability) {
        this.durability = durability;
        // A positive durability forces the stack size to 1: setting durability 250 on a stack of
        // 64 leaves stackSize at 1. Setting durability back to 0 keeps stackSize at 1, and only a
        // later setStackSize raises it again.
        if (durability > 0) stackSize = 1;
    }

    @Getter("fireResistant")
    public boolean getFireResistant() {
        return fireResistant;
    }

    @Setter("fireResistant")
    public void setFireResistant(boolean fireResistant) {
        this.fireResistant = fireResistant;
    }

    @Getter("container")
    public String getContainer() {
        // An absent container is reported as an empty string, and setContainer maps the empty
        // string back to absent.
        return container.map(ResourceLocation::toString).orElse("");
    }

    @Setter("container")
    public void setContainer(String container) {
        // The empty string clears the remainder. Any other value must parse as a resource
        // location.
        this.container = container.isEmpty() ? Optional.empty() : Optional.of(ResourceLocation.parse(container));
    }

    @Method
    public ScriptItemProperties configureTool(ScriptToolSettings settings) {
        // For a module, its current factory is used. For anything else, this is cast to
        // ScriptItemBuilder and the factory of its module is taken from the catalog, so any other
        // subclass fails on the cast.
        var factory = this instanceof ScriptItemModule module ? module.getFactory() :
                ScriptDefinitions.catalog().itemModule(ResourceLocation.parse(((ScriptItemBuilder) this).getModule())).factory().toString();
        // Tool settings are accepted only for the mmdlib:tool factory.
        if (!factory.equals("mmdlib:tool")) {
            throw new IllegalArgumentException("configureTool requires factory mmdlib:tool, not " + factory);
        }
        // The keys from the settings are added into the factory data's JSON object, and a settings
        // key replaces an existing key of the same name.
        var merged = this.factoryData().json().getAsJsonObject();
        settings.json().entrySet().forEach(entry -> merged.add(entry.getKey(), entry.getValue()));
        // Decoding with the tool settings codec is used only to check the merged data. The decoded
        // value is discarded, and an invalid merge throws before setFactoryData is reached.
        new FactoryData(merged)
                .decode(StandardItems.ToolSettings.CODEC)
                .getOrThrow(message -> new IllegalArgumentException("Invalid tool settings: " + message));
        setFactoryData(JSONConverter.convert(merged));
        return this;
    }

    @Method
    public ScriptItemProperties remainder(ScriptItemReference item) {
        // remainder and both craftRemainder overloads set the same container, so the last call
        // wins.
        setContainer(item.getId());
        return this;
    }

    @Method
    public ScriptItemProperties stacksTo(int size) {
        setStackSize(size);
        return this;
    }

    @Method
    public ScriptItemProperties craftRemainder(String item) {
        setContainer(item);
        return this;
    }

    @Method
    public ScriptItemProperties craftRemainder(ScriptItemReference item) {
        return craftRemainder(item.getId());
    }

    /**
     * Builds a new template from the current values on every call. The on-complete action is kept
     * from the base's delayed use. For example, if a base has duration 32 and the script sets
     * useDuration to 0, the result has no DelayedUse at all, and so no on-complete action.
     */
    ItemTemplate template() {
        return new ItemTemplate(
                base.name(),
                base.parent(),
                base.type(),
                stackSize,
                durability,
                fireResistant,
                base.food(),
                container,
                useDuration > 0
                        ? Optional.of(new ItemTemplate.DelayedUse(
                                useDuration, UseAnim.valueOf(useAnimation.toUpperCase(Locale.ROOT)),
                                base.delayedUse().flatMap(ItemTemplate.DelayedUse::onComplete)
                        )) : Optional.empty(),
                base.colorHandler(),
                base.lore(), base.actions(), events(),
                base.group(),
                base.creativeStacks(), base.attributes()
        );
    }
}
