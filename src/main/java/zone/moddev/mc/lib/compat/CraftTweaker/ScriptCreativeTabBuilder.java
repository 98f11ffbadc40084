package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.openzen.zencode.java.ZenCodeType;

import zone.moddev.mc.lib.common.types.CreativeTabDefinition;

/**
 * Creates ({@code new CreativeTabBuilder(id)}) or edits
 * ({@code CreativeTabBuilder.edit(id)}) an MMDLib creative tab
 * definition: a creative-inventory tab assembled from items, tags and
 * materials, placed by the identifiers listed in {@link #before} or
 * {@link #after}. Changes take effect when {@code .build()} registers
 * the tab.
 *
 * <p>
 * A tab declared by a file cannot be created again with the
 * constructor; use {@link #edit} to start from the file's definition.
 */
@SuppressWarnings("unused")
@ZenRegister(loaders = "mmdlib")
@ZenCodeType.Name("mods.mmdlib.CreativeTabBuilder")
@Document("mods/MMDLib/tabs/CreativeTabBuilder")
public final class ScriptCreativeTabBuilder {
    private final ResourceLocation id;

    private String title;
    private String titleFallback;
    private ResourceLocation icon;
    private final List<CreativeTabDefinition.Entry> contents = new ArrayList<>();
    private List<ResourceLocation> before = List.of();
    private List<ResourceLocation> after = List.of();
    private boolean searchBar;
    private boolean defaultForMod;
    private boolean includeModItems;
    private List<ResourceLocation> exclusions = List.of();
    private List<ResourceLocation> excludedTags = List.of();

    /** Creates a new script creative tab under {@code mmdlib:}. */
    @ZenCodeType.Constructor
    public ScriptCreativeTabBuilder(String name) {
        // Bare names get the mmdlib namespace here and any other namespace is rejected, so
        // "copper" and "mmdlib:copper" resolve to the same id.
        this.id = ScriptDefinitionProperties.mmdlibId(name, "creative tab");
        // The check runs on the resolved id, so a file-declared tab is refused whether the script
        // writes it with or without the namespace.
        if (ScriptDefinitions.creativeTabFiles().containsKey(this.id)) {
            throw new IllegalArgumentException("Creative tab " + this.id + " is declared in a file; use CreativeTabBuilder.edit(\"" + this.id + "\") to change it");
        }
    }

    /**
     * Starts from an existing definition so that unchanged properties keep their file values when
     * the builder is built.
     */
    private ScriptCreativeTabBuilder(ResourceLocation id, CreativeTabDefinition from) {
        this.id = id;
        // An empty Optional becomes null, the builder's "unset" state. build() wraps it back with
        // Optional.ofNullable.
        this.title = from.title().orElse(null);
        this.titleFallback = from.titleFallback().orElse(null);
        this.icon = from.icon().orElse(null);
        // Contents are copied into this builder's own list, so addItems, removeItems and
        // clearContents never touch the file definition's list.
        this.contents.addAll(from.contents());
        // These lists are shared by reference. The builder never mutates them; the setters replace
        // them instead.
        this.before = from.before();
        this.after = from.after();
        this.searchBar = from.searchBar();
        this.defaultForMod = from.defaultForMod();
        this.includeModItems = from.includeModItems();
        this.exclusions = from.exclusions();
        this.excludedTags = from.excludedTags();
    }

    /** Loads a file-declared tab for editing. */
    @ZenCodeType.Method
    public static ScriptCreativeTabBuilder edit(String id) {
        // Unlike the constructor, no mmdlib namespace is added here. ResourceLocation.parse gives
        // a bare id the minecraft namespace.
        var resolved = ResourceLocation.parse(id);
        var file = ScriptDefinitions.creativeTabFiles().get(resolved);
        if (file == null)
            throw new IllegalArgumentException("No mmdlib/creative_tab file declares " + id);
        return new ScriptCreativeTabBuilder(resolved, file);
    }

    /** Whether a file declares {@code id}. */
    @ZenCodeType.Method
    public static boolean exists(String id) {
        // Uses the same parsing as edit, so this returns true exactly when edit would accept the
        // id.
        return ScriptDefinitions.creativeTabFiles().containsKey(ResourceLocation.parse(id));
    }

    /** Identifiers of every creative tab a file definition declares. */
    @ZenCodeType.Method
    public static String[] declared() {
        // Sorted so scripts see a stable order whatever the map's iteration order.
        return ScriptDefinitions.creativeTabFiles().keySet().stream()
                .map(ResourceLocation::toString).sorted().toArray(String[]::new);
    }

    /** The builder's resource id. */
    @ZenCodeType.Getter("name")
    public String getName() {
        return this.id.toString();
    }

    /** The tab title; empty = unset. */
    @ZenCodeType.Getter("title")
    public String getTitle() {
        // Null is reported as the empty string. The setter maps the empty string back to null, so
        // the pair round-trips.
        return this.title == null ? "" : this.title;
    }

    @ZenCodeType.Setter("title")
    public void setTitle(String value) {
        // An empty string clears the title. A null value throws from isEmpty.
        this.title = value.isEmpty() ? null : value;
    }

    /** The fallback tab title; empty = none. */
    @ZenCodeType.Getter("titleFallback")
    public String getTitleFallback() {
        return this.titleFallback == null ? "" : this.titleFallback;
    }

    @ZenCodeType.Setter("titleFallback")
    public void setTitleFallback(String value) {
        this.titleFallback = value.isEmpty() ? null : value;
    }

    /** The icon item id; empty = none. */
    @ZenCodeType.Getter("icon")
    public String getIcon() {
        return this.icon == null ? "" : this.icon.toString();
    }

    @ZenCodeType.Setter("icon")
    public void setIcon(String value) {
        // A malformed id throws from parse before the field changes.
        this.icon = value.isEmpty() ? null : ResourceLocation.parse(value);
    }

    @ZenCodeType.Getter("searchBar")
    public boolean getSearchBar() {
        return this.searchBar;
    }

    @ZenCodeType.Setter("searchBar")
    public void setSearchBar(boolean value) {
        this.searchBar = value;
    }

    @ZenCodeType.Getter("defaultForMod")
    public boolean getDefaultForMod() {
        return this.defaultForMod;
    }

    @ZenCodeType.Setter("defaultForMod")
    public void setDefaultForMod(boolean value) {
        this.defaultForMod = value;
    }

    @ZenCodeType.Getter("includeModItems")
    public boolean getIncludeModItems() {
        return this.includeModItems;
    }

    @ZenCodeType.Setter("includeModItems")
    public void setIncludeModItems(boolean value) {
        this.includeModItems = value;
    }

    /** Explicit item exclusions. */
    @ZenCodeType.Getter("exclude")
    public String[] getExclusions() {
        return strings(this.exclusions);
    }

    @ZenCodeType.Setter("exclude")
    public void setExclusions(String[] values) {
        // Replaces the whole list with an unmodifiable one that keeps the given order and any
        // duplicates.
        this.exclusions = ids(values);
    }

    /** Tag exclusions as {@code namespace:path} ids. */
    @ZenCodeType.Getter("excludeTags")
    public String[] getExcludedTags() {
        return strings(this.excludedTags);
    }

    @ZenCodeType.Setter("excludeTags")
    public void setExcludedTags(String[] values) {
        this.excludedTags = ids(values);
    }

    @ZenCodeType.Getter("before")
    public String[] getBefore() {
        return strings(this.before);
    }

    @ZenCodeType.Setter("before")
    public void setBefore(String[] tabs) {
        this.before = ids(tabs);
    }

    @ZenCodeType.Getter("after")
    public String[] getAfter() {
        return strings(this.after);
    }

    @ZenCodeType.Setter("after")
    public void setAfter(String[] tabs) {
        this.after = ids(tabs);
    }

    /** Content entries as {@code id}, {@code #tag}, or {@code material=<id>} strings. */
    @ZenCodeType.Getter("contents")
    public String[] getContents() {
        // The switch has no default, so a new Entry kind will not compile here until a case is
        // added for it.
        return this.contents.stream().map(entry -> switch (entry) {
            case CreativeTabDefinition.ItemEntry item -> item.item().toString();
            // The "#" prefix matches the form addTags accepts.
            case CreativeTabDefinition.TagEntry tag -> "#" + tag.tag();
            case CreativeTabDefinition.MaterialEntry material -> "material=" + material.material();
        }).toArray(String[]::new);
    }

    /** Appends items. */
    @ZenCodeType.Method
    public ScriptCreativeTabBuilder addItems(String... items) {
        // Duplicates are kept. If an id is malformed, the ones before it in the same call stay
        // added.
        for (String item : items)
            this.contents.add(new CreativeTabDefinition.ItemEntry(ResourceLocation.parse(item)));
        return this;
    }

    /** Appends an item tag, written {@code #namespace:path} (bare id also fine). */
    @ZenCodeType.Method
    public ScriptCreativeTabBuilder addTags(String... tags) {
        for (String tag : tags)
            this.contents.add(new CreativeTabDefinition.TagEntry(tag(tag)));
        return this;
    }

    /** Appends materials. */
    @ZenCodeType.Method
    public ScriptCreativeTabBuilder addMaterials(String... materials) {
        for (String material : materials)
            this.contents.add(new CreativeTabDefinition.MaterialEntry(ResourceLocation.parse(material)));
        return this;
    }

    /** Removes the matching {@code addItems} entries, if present. */
    @ZenCodeType.Method
    public ScriptCreativeTabBuilder removeItems(String... items) {
        var gone = Arrays.stream(items).map(ResourceLocation::parse).toList();
        // Removes every matching item entry, duplicates included. A tag or material entry with the
        // same id is left alone.
        this.contents.removeIf(entry -> entry instanceof CreativeTabDefinition.ItemEntry item && gone.contains(item.item()));
        return this;
    }

    /** Removes the matching {@code addTags} entries, if present. */
    @ZenCodeType.Method
    public ScriptCreativeTabBuilder removeTags(String... tags) {
        // Normalised with the same helper as addTags, so "#a:b" and "a:b" remove the same entry.
        var gone = Arrays.stream(tags).map(ScriptCreativeTabBuilder::tag).toList();
        this.contents.removeIf(entry -> entry instanceof CreativeTabDefinition.TagEntry tag && gone.contains(tag.tag()));
        return this;
    }

    /** Removes the matching {@code addMaterials} entries, if present. */
    @ZenCodeType.Method
    public ScriptCreativeTabBuilder removeMaterials(String... materials) {
        var gone = Arrays.stream(materials).map(ResourceLocation::parse).toList();
        this.contents.removeIf(entry -> entry instanceof CreativeTabDefinition.MaterialEntry material && gone.contains(material.material()));
        return this;
    }

    /** Empties the contents so they can be rebuilt from scratch with {@code addItems} etc. */
    @ZenCodeType.Method
    public ScriptCreativeTabBuilder clearContents() {
        this.contents.clear();
        return this;
    }

    /** Registers the tab from the properties set on this builder. */
    @ZenCodeType.Method
    public void build() {
        // Unset title, fallback and icon reach the definition as empty Optionals, never as null.
        ScriptDefinitions.add(this.id, new CreativeTabDefinition(
                Optional.ofNullable(this.title), Optional.ofNullable(this.titleFallback), Optional.ofNullable(this.icon),
                this.contents, this.before, this.after,
                this.searchBar, this.defaultForMod, this.includeModItems,
                this.exclusions, this.excludedTags));
    }

    private static ResourceLocation tag(String text) {
        // Only one leading '#' is stripped. "#c:ingots" and "c:ingots" give the same id.
        return ResourceLocation.parse(text.startsWith("#") ? text.substring(1) : text);
    }

    private static List<ResourceLocation> ids(String[] values) {
        // Any malformed entry makes the whole call throw, so the caller's field keeps its previous
        // list.
        return Arrays.stream(values).map(ResourceLocation::parse).toList();
    }

    private static String[] strings(List<ResourceLocation> values) {
        return values.stream().map(ResourceLocation::toString).toArray(String[]::new);
    }
}
