package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker.api.data.IData;
import com.blamejared.crafttweaker.api.data.converter.JSONConverter;
import com.blamejared.crafttweaker_annotations.annotations.Document;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;

import org.openzen.zencode.java.ZenCodeType;
import org.slf4j.Logger;

import zone.moddev.mc.lib.api.MaterialEvent;
import zone.moddev.mc.lib.api.MaterialExtensions;
import zone.moddev.mc.lib.common.types.FactoryData;

/**
 * State shared by script builders of definitions that carry factory
 * data and events: descriptive tags, event callbacks ({@code all}
 * clears them) and factory data as an IData map.
 */
@SuppressWarnings("unused")
@ZenRegister(loaders = "mmdlib")
@ZenCodeType.Name("mods.mmdlib.DefinitionProperties")
@Document("mods/MMDLib/definitions/DefinitionProperties")
public abstract class ScriptDefinitionProperties {
    static final String ALL = "all";

    private static final Logger LOGGER = LogUtils.getLogger();

    private final Set<ResourceLocation> tags;
    private final Map<String, ResourceLocation> events;
    private final Map<String, Object> hooks = new HashMap<>();
    private final Map<String, BiConsumer<ScriptDefinitionProperties, Object>> hookCopiers = new HashMap<>();
    private JsonObject factoryData;

    // Resource options shared by every definition kind.
    ScriptResourceOptions resourceOptions = ScriptResourceOptions.DEFAULT;

    /** The definition's display name override. */
    @ZenCodeType.Getter("displayName")
    public String getDisplayName() {
        return this.resourceOptions.displayName();
    }

    @ZenCodeType.Setter("displayName")
    public void setDisplayName(String name) {
        this.resourceOptions = this.resourceOptions.named(name);
    }

    ScriptDefinitionProperties(Set<ResourceLocation> tags, Map<String, ResourceLocation> events, FactoryData factoryData) {
        this.tags = new LinkedHashSet<>(tags);
        this.events = new LinkedHashMap<>(events);
        // Non-object factory data is replaced by an empty object. The deep copy keeps later edits
        // from reaching the source FactoryData.
        this.factoryData = factoryData.json().isJsonObject() ? factoryData.json().getAsJsonObject().deepCopy() : new JsonObject();
    }

    /** Registers the definition from the properties set on this builder. */
    @ZenCodeType.Method
    public abstract void build();

    abstract ResourceLocation definitionId();

    /**
     * Sets a single-handler event whose callback is a script handler of
     * the event's context type. The hook is wired through an ordinary
     * event callback named after the definition and event, and a failing
     * handler is logged instead of propagated. Assigning the same event
     * again replaces the handler (the callback stays registered).
     */
    <C, H> void hook(MaterialEvent<C> event, H handler, BiConsumer<H, C> invoke) {
        var catalog = ScriptDefinitions.catalog();
        // For definition mmdlib:copper and an event named onMine, the callback id is
        // mmdlib:copper/onMine.
        var id = definitionId().withSuffix("/" + event.name());
        // One registered callback per event; it reads the CURRENT
        // handler, so reassignment replaces the handler without
        // registering the callback twice.
        var wired = this.hooks.containsKey(event.name());
        // A null handler throws here, before any state changes.
        this.hooks.put(event.name(), Objects.requireNonNull(handler));
        // Keeps the handler's type information so copyHooksTo can re-hook on another builder,
        // since the hooks map stores Object.
        this.hookCopiers.put(event.name(), (target, value) -> {
            @SuppressWarnings("unchecked") var h = (H) value;
            target.hook(event, h, invoke);
        });
        if (!wired) {
            // The lambda captures this builder and looks up the handler on each call, so later
            // reassignment takes effect without re-registering.
            catalog.events().registerCallback(id, event, context -> {
                @SuppressWarnings("unchecked") var current = (H) this.hooks.get(event.name());
                try {
                    invoke.accept(current, context);
                } catch (RuntimeException ex) {
                    // Only RuntimeException is caught. Errors still propagate.
                    LOGGER.error("Script {} handler of {} failed", event.name(), definitionId(), ex);
                }
            });
        }
        // Recording the callback id in events is what lets copyHooksTo tell whether this hook was
        // later overridden or removed.
        addEvent(event.name(), id.toString());
    }

    /** Copies the hooks still in effect to {@code target}. */
    void copyHooksTo(ScriptDefinitionProperties target) {
        this.hooks.forEach((event, handler) -> {
            // Only copy a hook still in effect - addEvent can override it.
            if (!definitionId().withSuffix("/" + event).equals(this.events.get(event))) return;
            this.hookCopiers.get(event).accept(target, handler);
        });
    }

    /** Factory data as an IData map such as {@code {speed: 2}}. */
    @ZenCodeType.Getter("factoryData")
    public IData getFactoryData() {
        return JSONConverter.convert(this.factoryData);
    }

    @ZenCodeType.Setter("factoryData")
    public void setFactoryData(IData data) {
        // A non-map value throws below and leaves the current factory data unchanged.
        var json = ScriptData.json(data);
        if (!json.isJsonObject())
            throw new IllegalArgumentException("factoryData must be a map, such as {speed: 2}");
        // The converter builds a new object, so no copy is needed.
        this.factoryData = json.getAsJsonObject();
    }

    /** Descriptive tags, e.g. {@code minecraft:mineable/pickaxe}. */
    @ZenCodeType.Getter("tags")
    public String[] getTags() {
        // Sorted only for display. Storage keeps insertion order.
        return this.tags.stream().map(ResourceLocation::toString).sorted().toArray(String[]::new);
    }

    /** Adds descriptive tags. */
    @ZenCodeType.Method
    public ScriptDefinitionProperties addTags(String... tags) {
        for (var tag : tags) {
            // "all" is checked before parsing; otherwise it would be added as minecraft:all.
            if (tag.equals(ALL))
                throw new IllegalArgumentException("\"" + ALL + "\" can only remove tags, not add them");
            this.tags.add(ResourceLocation.parse(tag));
        }
        return this;
    }

    /** Removes tags; {@code all} clears them. */
    @ZenCodeType.Method
    public ScriptDefinitionProperties removeTags(String... tags) {
        for (var tag : tags) {
            // "all" clears every tag, including ones added earlier in the same builder.
            if (tag.equals(ALL)) this.tags.clear();
            else this.tags.remove(ResourceLocation.parse(tag));
        }
        return this;
    }

    /**
     * Assigned event callbacks as {@code eventName=callback} strings,
     * matching the {@link ScriptDefinitionProperties#addEvent addEvent}
     * signature.
     */
    @ZenCodeType.Getter("events")
    public String[] getEvents() {
        return this.events.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue())
                .sorted().toArray(String[]::new);
    }

    /** Sets an event callback or replaces it. */
    @ZenCodeType.Method
    public ScriptDefinitionProperties addEvent(String event, String callback) {
        var id = ResourceLocation.parse(callback);
        // Validation runs before the put, so a rejected callback leaves the existing entry in
        // place.
        ScriptDefinitions.catalog().events().validate(Map.of(event, id));
        this.events.put(event, id);
        return this;
    }

    /** Removes event callbacks; {@code all} clears them. */
    @ZenCodeType.Method
    public ScriptDefinitionProperties removeEvents(String... events) {
        for (var event : events) {
            // A hook's registered callback stays registered after removal. It is only dropped from
            // events, so copyHooksTo no longer copies it.
            if (event.equals(ALL)) this.events.clear();
            else this.events.remove(event);
        }
        return this;
    }

    Set<ResourceLocation> tags() {
        // Returns an immutable copy, so callers cannot change the builder's tags.
        return Set.copyOf(this.tags);
    }

    Map<String, ResourceLocation> events() {
        return Map.copyOf(this.events);
    }

    FactoryData factoryData() {
        // A deep copy, so changes through the returned value never reach this builder.
        return new FactoryData(this.factoryData.deepCopy());
    }

    static ResourceLocation mmdlibId(String name, String what) {
        // "ingot" becomes mmdlib:ingot. "minecraft:ingot" is rejected with a hint to write
        // "ingot".
        var id = ResourceLocation.parse(name.contains(":") ? name : "mmdlib:" + name);
        if (!id.getNamespace().equals("mmdlib"))
            throw new IllegalArgumentException("Script " + what + "s are registered in the mmdlib"
                    + " namespace; use \"" + id.getPath() + "\" instead of \"" + name + "\"");
        return id;
    }
}
