/*
 * Holds a creative mode tab described as data, decoded by CODEC or put together in code through
 * Builder. Both paths end in the compact constructor, which copies every list and rejects a tab
 * that has no source of items, or that needs an icon but lacks one. Entries are written either as
 * a string naming an item or item tag, or as an object naming a material, and ENTRY chooses
 * between the two forms. titleKey supplies a translation key when no title is given.
 */
package zone.moddev.mc.lib.common.types;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** A mod-created creative mode tab definition. */
public record CreativeTabDefinition(
        Optional<String> title,
        Optional<String> titleFallback,
        Optional<ResourceLocation> icon,
        List<Entry> contents,
        List<ResourceLocation> before,
        List<ResourceLocation> after,
        boolean searchBar,
        boolean defaultForMod,
        boolean includeModItems,
        List<ResourceLocation> exclusions,
        List<ResourceLocation> excludedTags
) {
    /**
     * This shorter form sets defaultForMod and includeModItems to false and gives no exclusions.
     * It therefore throws unless contents holds at least one entry.
     */
    public CreativeTabDefinition(
            Optional<String> title,
            Optional<String> titleFallback,
            Optional<ResourceLocation> icon,
            List<Entry> contents,
            List<ResourceLocation> before,
            List<ResourceLocation> after,
            boolean searchBar) {
        this(title, titleFallback, icon, contents, before, after, searchBar, false, false, List.of(), List.of());
    }

    /** An item, item tag, or material entry. */
    public sealed interface Entry permits ItemEntry, TagEntry, MaterialEntry {}

    /** A listed item. */
    public record ItemEntry(ResourceLocation item) implements Entry {}

    /** The items in a tag. */
    public record TagEntry(ResourceLocation tag) implements Entry {}

    /** The items of a material. */
    public record MaterialEntry(ResourceLocation material) implements Entry {}

    /**
     * Decodes "#minecraft:logs" as a TagEntry for minecraft:logs and "minecraft:stone" as an
     * ItemEntry; a string that is not a valid resource location fails the DataResult. Encoding
     * casts every non-tag entry to ItemEntry, so only ENTRY's left side may reach it.
     */
    private static final Codec<Entry> NAMED = Codec.STRING.comapFlatMap(
            value -> value.startsWith("#")
                    ? ResourceLocation.read(value.substring(1)).map(TagEntry::new)
                    : ResourceLocation.read(value).map(ItemEntry::new),
            entry -> entry instanceof TagEntry tag ? "#" + tag.tag() : ((ItemEntry) entry).item().toString());
    /**
     * A material is written as an object such as {"material": "ns:path"}, which keeps it apart
     * from the plain strings that NAMED reads.
     */
    private static final Codec<MaterialEntry> MATERIAL = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("material").forGetter(MaterialEntry::material)
    ).apply(instance, MaterialEntry::new));
    /**
     * Tries the string form first and the object form second. Decoding folds either side back into
     * Entry. Encoding sends a MaterialEntry to the object form and every other entry to the string
     * form.
     */
    public static final Codec<Entry> ENTRY = Codec.either(NAMED, MATERIAL).xmap(
            value -> value.map(named -> named, material -> material),
            entry -> entry instanceof MaterialEntry material ? Either.right(material) : Either.left(entry));

    /**
     * Every field is optional: lists default to empty and flags to false. Decoding calls the
     * compact constructor, so its checks also apply to parsed data.
     */
    public static final Codec<CreativeTabDefinition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("title").forGetter(CreativeTabDefinition::title),
            Codec.STRING.optionalFieldOf("title_fallback").forGetter(CreativeTabDefinition::titleFallback),
            ResourceLocation.CODEC.optionalFieldOf("icon").forGetter(CreativeTabDefinition::icon),
            ENTRY.listOf().optionalFieldOf("contents", List.of()).forGetter(CreativeTabDefinition::contents),
            ResourceLocation.CODEC.listOf().optionalFieldOf("before", List.of()).forGetter(CreativeTabDefinition::before),
            ResourceLocation.CODEC.listOf().optionalFieldOf("after", List.of()).forGetter(CreativeTabDefinition::after),
            Codec.BOOL.optionalFieldOf("search_bar", false).forGetter(CreativeTabDefinition::searchBar),
            Codec.BOOL.optionalFieldOf("default_for_mod", false).forGetter(CreativeTabDefinition::defaultForMod),
            Codec.BOOL.optionalFieldOf("include_mod_items", false).forGetter(CreativeTabDefinition::includeModItems),
            ResourceLocation.CODEC.listOf().optionalFieldOf("exclude", List.of()).forGetter(CreativeTabDefinition::exclusions),
            ResourceLocation.CODEC.listOf().optionalFieldOf("exclude_tags", List.of()).forGetter(CreativeTabDefinition::excludedTags)
    ).apply(instance, CreativeTabDefinition::new));

    /**
     * Null optionals are rejected. List.copyOf returns immutable copies and rejects null lists or
     * null elements, so a Builder that is changed after build cannot alter the tab.
     */
    public CreativeTabDefinition {
        Objects.requireNonNull(title);
        Objects.requireNonNull(titleFallback);
        Objects.requireNonNull(icon);
        contents = List.copyOf(contents);
        before = List.copyOf(before);
        after = List.copyOf(after);
        exclusions = List.copyOf(exclusions);
        excludedTags = List.copyOf(excludedTags);
        // An empty contents list is allowed only when defaultForMod or includeModItems is set, and
        // this throws before check runs.
        if (contents.isEmpty() && !defaultForMod && !includeModItems) {
            throw new IllegalArgumentException("A creative tab needs contents, include_mod_items or default_for_mod");
        }
        // A failed check becomes an IllegalArgumentException carrying its message; the success
        // value is ignored.
        check(icon, contents).getOrThrow(IllegalArgumentException::new);
    }

    /**
     * Fails when there is no icon and every entry is a TagEntry; allMatch is true on an empty
     * list, so no contents fails as well. Example: contents [#ns:logs] with no icon fails, while
     * adding one ItemEntry or setting an icon passes.
     */
    private static DataResult<Boolean> check(Optional<ResourceLocation> icon, List<Entry> contents) {
        // An empty tab also needs an icon.
        if (icon.isEmpty() && contents.stream().allMatch(entry -> entry instanceof TagEntry)) {
            return DataResult.error(() -> "A tab whose contents are all tags needs an icon");
        }
        return DataResult.success(true);
    }

    /**
     * An explicit title is returned unchanged. Otherwise the key is built from the tab id, with
     * slashes in the path turned into dots, so ns:tools/metal gives itemGroup.ns.tools.metal.
     */
    public String titleKey(ResourceLocation id) {
        return title.orElseGet(() -> "itemGroup." + id.getNamespace() + "." + id.getPath().replace('/', '.'));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Unset title, fallback and icon stay null until build wraps them in empty optionals, and no
     * validation happens before build.
     */
    public static final class Builder {
        private String title;
        private String titleFallback;
        private ResourceLocation icon;
        private final List<Entry> contents = new ArrayList<>();
        private final List<ResourceLocation> before = new ArrayList<>();
        private final List<ResourceLocation> after = new ArrayList<>();
        private boolean searchBar;
        private boolean defaultForMod;
        private boolean includeModItems;
        private final List<ResourceLocation> exclusions = new ArrayList<>();
        private final List<ResourceLocation> excludedTags = new ArrayList<>();

        private Builder() {}

        public Builder title(String key) {
            title = Objects.requireNonNull(key);
            return this;
        }

        /**
         * Null-checks and stores the fallback, then sets the key through title(key).
         */
        public Builder title(String key, String fallback) {
            titleFallback = Objects.requireNonNull(fallback);
            return title(key);
        }

        public Builder icon(ResourceLocation item) {
            icon = Objects.requireNonNull(item);
            return this;
        }

        /**
         * Item, tag and material entries share one list and keep their call order, duplicates
         * included.
         */
        public Builder item(ResourceLocation item) {
            contents.add(new ItemEntry(item));
            return this;
        }

        public Builder tag(ResourceLocation tag) {
            contents.add(new TagEntry(tag));
            return this;
        }

        public Builder material(ResourceLocation material) {
            contents.add(new MaterialEntry(material));
            return this;
        }

        public Builder before(ResourceLocation tab) {
            before.add(Objects.requireNonNull(tab));
            return this;
        }

        public Builder after(ResourceLocation tab) {
            after.add(Objects.requireNonNull(tab));
            return this;
        }

        public Builder searchBar() {
            searchBar = true;
            return this;
        }

        public Builder defaultForMod() {
            defaultForMod = true;
            return this;
        }

        public Builder includeModItems() {
            includeModItems = true;
            return this;
        }

        public Builder exclude(ResourceLocation item) {
            exclusions.add(Objects.requireNonNull(item));
            return this;
        }

        public Builder excludeTag(ResourceLocation tag) {
            excludedTags.add(Objects.requireNonNull(tag));
            return this;
        }

        /**
         * The checks run here, so build throws for an empty tab without either flag, or for a
         * tag-only tab without an icon.
         */
        public CreativeTabDefinition build() {
            return new CreativeTabDefinition(
                    Optional.ofNullable(title), Optional.ofNullable(titleFallback),
                    Optional.ofNullable(icon), contents, before, after, searchBar,
                    defaultForMod, includeModItems, exclusions, excludedTags);
        }
    }
}
