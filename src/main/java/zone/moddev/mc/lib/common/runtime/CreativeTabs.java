/*
 * Builds creative tabs from CreativeTabDefinition data and checks those definitions against the
 * registries. build sets the title, icon and placement and adds a display generator that calls
 * items each time the tab's contents are produced. items merges explicit items, item tags, items
 * that RuntimeContentRegistrar instances map to a material, and optionally every item in the tab's
 * namespace, then removes disabled and excluded items. verify throws for unknown items and for
 * materials with no items, and only logs a warning for neighbour tabs that are not registered.
 */
package zone.moddev.mc.lib.common.runtime;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

import zone.moddev.mc.lib.common.types.CreativeTabDefinition;

final class CreativeTabs {
    private static final Logger LOGGER = LogUtils.getLogger();

    private CreativeTabs() {
    }

    static CreativeModeTab build(ResourceLocation id, CreativeTabDefinition definition) {
        // Uses the fallback text when the definition supplies one, otherwise just the translation
        // key.
        var title = definition.titleFallback()
                .map(fallback -> Component.translatableWithFallback(
                        definition.titleKey(id), fallback))
                .orElseGet(() -> Component.translatable(definition.titleKey(id)));
        var builder = CreativeModeTab.builder()
                .title(title)
                .icon(() -> new ItemStack(icon(id, definition)))
                .displayItems((parameters, output) -> items(id, definition, parameters.enabledFeatures())
                        .forEach(item -> output.accept(new ItemStack(item))));
        // Ordering is set only for non-empty lists.
        if (!definition.before().isEmpty()) builder.withTabsBefore(keys(definition.before()));
        if (!definition.after().isEmpty()) builder.withTabsAfter(keys(definition.after()));
        if (definition.searchBar()) builder.withSearchBar();
        return builder.build();
    }

    static List<Item> items(ResourceLocation tabId, CreativeTabDefinition definition, FeatureFlagSet enabled) {
        // Insertion order is kept and duplicates are dropped, so an item named both directly and
        // through a tag shows once, at its first position.
        var items = new LinkedHashSet<Item>();
        for (var entry : definition.contents()) {
            switch (entry) {
                case CreativeTabDefinition.ItemEntry item -> items.add(BuiltInRegistries.ITEM.get(item.item()));
                case CreativeTabDefinition.TagEntry tag -> BuiltInRegistries.ITEM
                        .getTagOrEmpty(TagKey.create(Registries.ITEM, tag.tag()))
                        .forEach(holder -> items.add(holder.value()));
                case CreativeTabDefinition.MaterialEntry material -> items.addAll(materialItems(material.material()));
            }
        }
        if (definition.includeModItems()) {
            // Namespace items are sorted by id and come after the explicit contents, and any
            // already present keep their earlier place.
            BuiltInRegistries.ITEM.keySet().stream()
                    .filter(id -> id.getNamespace().equals(tabId.getNamespace()))
                    .sorted()
                    .map(BuiltInRegistries.ITEM::get)
                    .forEach(items::add);
        }
        // Exclusions are applied last, so they override every source, explicit item entries
        // included.
        var excluded = excludedItems(definition);
        return items.stream()
                .filter(item -> item.isEnabled(enabled))
                .filter(item -> !excluded.contains(item))
                .toList();
    }

    static Set<Item> excludedItems(CreativeTabDefinition definition) {
        var result = new HashSet<Item>();
        // Excluded ids that are not in the item registry are skipped quietly.
        definition.exclusions().stream()
                .filter(BuiltInRegistries.ITEM::containsKey)
                .map(BuiltInRegistries.ITEM::get)
                .forEach(result::add);
        definition.excludedTags()
                .forEach(tag -> BuiltInRegistries.ITEM.getTagOrEmpty(TagKey.create(Registries.ITEM, tag))
                        .forEach(holder -> result.add(holder.value())));
        return result;
    }

    /**
     * Tag entries are not checked here.
     */
    static void verify(ResourceLocation id, CreativeTabDefinition definition) {
        definition.icon().ifPresent(icon -> requireItem(id, icon));
        for (var entry : definition.contents()) {
            if (entry instanceof CreativeTabDefinition.ItemEntry item)
                requireItem(id, item.item());
            else if (entry instanceof CreativeTabDefinition.MaterialEntry material
                    && materialItems(material.material()).isEmpty())
                throw new IllegalArgumentException("Creative tab " + id
                        + " names material " + material.material() + ", which has no registered items");
        }
        // Unregistered neighbour tabs are only logged, so a wrong placement does not stop loading.
        for (var tab : concat(definition.before(), definition.after()))
            if (!BuiltInRegistries.CREATIVE_MODE_TAB.containsKey(tab))
                LOGGER.warn(
                        "Creative tab {} is placed next to {}, which is not registered; that placement is ignored",
                        id, tab);
    }

    /**
     * The explicit icon wins. Otherwise the first ItemEntry, or the first MaterialEntry with
     * items, is used in contents order. Tag entries never supply an icon, and with none found this
     * throws IllegalStateException.
     */
    private static Item icon(ResourceLocation id, CreativeTabDefinition definition) {
        if (definition.icon().isPresent()) return BuiltInRegistries.ITEM.get(definition.icon().get());
        for (var entry : definition.contents()) {
            if (entry instanceof CreativeTabDefinition.ItemEntry item)
                return BuiltInRegistries.ITEM.get(item.item());
            if (entry instanceof CreativeTabDefinition.MaterialEntry material) {
                var items = materialItems(material.material());
                if (!items.isEmpty()) return items.getFirst();
            }
        }
        throw new IllegalStateException("Creative tab " + id + " has no icon");
    }

    private static List<Item> materialItems(ResourceLocation material) {
        // Keeps each registrar entry whose material name equals the given id and looks up the item
        // registered under the same key. The result follows registrar order, then each map's
        // iteration order.
        return RuntimeContentRegistrar.instances().stream()
                .flatMap(registrar -> registrar.itemMaterials().entrySet().stream()
                        .filter(entry -> entry.getValue().name().equals(Optional.of(material)))
                        .<Item>map(entry -> registrar.items().get(entry.getKey()).get()))
                .toList();
    }

    private static void requireItem(ResourceLocation tab, ResourceLocation item) {
        if (!BuiltInRegistries.ITEM.containsKey(item))
            throw new IllegalArgumentException("Creative tab " + tab + " names unknown item " + item);
    }

    /**
     * Generic arrays cannot be created directly, so a raw ResourceKey array is built, which makes
     * this an unchecked conversion.
     */
    private static ResourceKey<CreativeModeTab>[] keys(List<ResourceLocation> tabs) {
        return tabs.stream()
                .map(tab -> ResourceKey.create(Registries.CREATIVE_MODE_TAB, tab))
                .toArray(ResourceKey[]::new);
    }

    private static List<ResourceLocation> concat(List<ResourceLocation> a, List<ResourceLocation> b) {
        return Stream.concat(a.stream(), b.stream()).toList();
    }
}
