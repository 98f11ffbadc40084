/*
 * Registers two MMDLib creative tabs and a listener that adds definition-requested stacks to every
 * tab, MMDLib's or not. The materials tab lists each registrar's items whose material is among the
 * loaded materials. The MMDLib tab lists every other item in MMDLib's namespace, sorted by ID.
 * Both tabs compute their lists through suppliers when displayed rather than when the tab object
 * is built. register must be given the mod bus, so that the deferred register and the listener are
 * attached.
 */
package zone.moddev.mc.lib.common.runtime;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import zone.moddev.mc.lib.MMDLib;
import zone.moddev.mc.lib.common.types.MMDItem;

/** MMDLib's own creative tabs: the items of every loaded material, and MMDLib's other items. */
public final class ModCreativeTabs {
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MMDLib.MODID);
    /** The "materials" tab that RuntimeContentRegistrar keeps definition tabs from claiming. */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MATERIALS =
            TABS.register("materials", () -> tab("materials", "Materials", ModCreativeTabs::materialItems));
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> ITEMS =
            TABS.register("items", () -> tab("items", "MMDLib", ModCreativeTabs::ownItems));

    private ModCreativeTabs() {
    }

    public static void register(IEventBus bus) {
        TABS.register(bus);
        // definedItems runs for every tab's build event, including vanilla tabs and other mods'
        // tabs.
        bus.addListener(ModCreativeTabs::definedItems);
    }

    /**
     * Into any tab: the stacks of item definitions that name it, and when it is its namespace's default_for_mod tab, that
     * namespace's items whose definitions name no tab. Tab stacks are single (the host refuses others), so a count is not kept.
     */
    private static void definedItems(BuildCreativeModeTabContentsEvent event) {
        // The tab's registry ID; its string form is what creative stacks list in their tabs.
        var tab = event.getTabKey().location();
        for (var registrar : RuntimeContentRegistrar.instances()) {
            // null when this registrar defines no tab with that ID; then only explicit stacks can
            // land in the tab.
            var definition = registrar.creativeTabDefinitions().get(tab);
            registrar.items().forEach((id, item) -> {
                var itemDefinition = MMDLib.itemDefinitions().get(id);
                var stacks = itemDefinition == null ? List.<MMDItem.CreativeStack>of() : itemDefinition.creativeStacks();
                // An item with no creative stacks, including one with no definition at all, goes
                // into its registrar's default_for_mod tab.
                if (stacks.isEmpty() && definition != null && definition.defaultForMod()) event.accept(new ItemStack(item.get()));
                stacks.stream().filter(stack -> stack.tabs().contains(tab.toString())).forEach(stack -> {
                    // A stack may name another item, and a null item means the defining item
                    // itself; a tag becomes the stack's custom data.
                    var result = new ItemStack(stack.item() == null ? item.get() : BuiltInRegistries.ITEM.get(stack.item()));
                    if (stack.tag() != null) result.set(DataComponents.CUSTOM_DATA, CustomData.of(stack.tag()));
                    event.accept(result);
                });
            });
        }
    }

    private static CreativeModeTab tab(String name, String title, Supplier<List<Item>> items) {
        // The icon falls back to the gearbox upgrade when the list is empty, so an empty tab still
        // has an icon.
        return CreativeModeTab.builder()
                .title(Component.translatableWithFallback("itemGroup." + MMDLib.MODID + "." + name, title))
                .icon(() -> new ItemStack(items.get().stream().findFirst().orElse(MMDLib.GEARBOX_UPGRADE.get())))
                .displayItems((parameters, output) -> items.get().forEach(item -> output.accept(new ItemStack(item))))
                .build();
    }

    /** Items (and block items and buckets) of the loaded materials, by registrar and ID. */
    static List<Item> materialItems() {
        var materials = MMDLib.loadedMaterials();
        // Keeps registrar order and each registrar's map order, and drops items whose material
        // name is not a key of loadedMaterials; orElseThrow fails for an item whose material has
        // no name.
        return RuntimeContentRegistrar.instances().stream()
                .flatMap(registrar -> registrar.itemMaterials().entrySet().stream()
                        .filter(entry -> materials.containsKey(entry.getValue().name().orElseThrow()))
                        .map(entry -> (Item) registrar.items().get(entry.getKey()).get()))
                .toList();
    }

    private static List<Item> ownItems() {
        var materials = materialItems();
        // Everything in MMDLib's namespace that the materials tab does not already show;
        // List.contains makes this check linear in that list per item.
        return BuiltInRegistries.ITEM.keySet().stream()
                .filter(id -> id.getNamespace().equals(MMDLib.MODID))
                .sorted()
                .map(BuiltInRegistries.ITEM::get)
                .filter(item -> !materials.contains(item))
                .toList();
    }
}
