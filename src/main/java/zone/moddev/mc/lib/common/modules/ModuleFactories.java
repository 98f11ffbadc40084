/*
 * Adapts decoded item and block modules to the item and block factory interfaces. Part metadata
 * and the builder template come straight from the module record. The concrete class and the
 * created instance come from the implementation that `MaterialExtensions` holds under the module's
 * factory id, and that lookup is repeated on every call rather than done at construction.
 */
package zone.moddev.mc.lib.common.modules;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import zone.moddev.mc.lib.api.BlockTypeFactory;
import zone.moddev.mc.lib.api.ItemTypeFactory;
import zone.moddev.mc.lib.api.MaterialExtensions;
import zone.moddev.mc.lib.common.builders.BlockBuilder;
import zone.moddev.mc.lib.common.builders.ItemBuilder;
import zone.moddev.mc.lib.common.types.MMDBlock;
import zone.moddev.mc.lib.common.types.MMDItem;
import zone.moddev.mc.lib.common.types.MMDMaterial;
import zone.moddev.mc.lib.common.types.MaterialPart;

/** Adapters from data modules to item and block type factories. */
public final class ModuleFactories {
    private ModuleFactories() {
    }

    /**
     * Exposes which implementation a module uses and the part it defines, whether the adapter is
     * for items or blocks.
     */
    public interface Reference {
        ResourceLocation implementation();

        MaterialPart part();
    }

    public static final class ItemFactory implements ItemTypeFactory<Item>, Reference {
        private final MaterialExtensions api;
        private final ResourceLocation id;
        private final DataModules.Item data;

        public ItemFactory(MaterialExtensions api, ResourceLocation id, DataModules.Item data) {
            this.api = api;
            this.id = id;
            this.data = data;
        }

        @Override
        public ResourceLocation implementation() {
            return data.factory();
        }

        @Override
        public MaterialPart part() {
            return data.definition(id);
        }

        @Override
        @SuppressWarnings("unchecked")
        public Class<Item> itemClass() {
            // The cast to `Class<Item>` is unchecked. It holds only if the registered
            // implementation's class is an `Item` subtype.
            return (Class<Item>) api.itemImplementation(data.factory()).itemClass();
        }

        @Override
        public ItemBuilder template(MMDMaterial material) {
            return data.builder(id, material);
        }

        @Override
        public Item create(MMDMaterial material, MMDItem definition) {
            // The module's factory data is handed to the implementation together with the material
            // and definition. This lets one implementation behave differently per module file.
            return api.itemImplementation(data.factory()).create(material, definition, data.factoryData());
        }
    }

    public static final class BlockFactory implements BlockTypeFactory<Block>, Reference {
        private final MaterialExtensions api;
        private final ResourceLocation id;
        private final DataModules.Block data;

        public BlockFactory(MaterialExtensions api, ResourceLocation id, DataModules.Block data) {
            this.api = api;
            this.id = id;
            this.data = data;
        }

        @Override
        public ResourceLocation implementation() {
            return data.factory();
        }

        @Override
        public MaterialPart part() {
            return data.definition(id);
        }

        @Override
        @SuppressWarnings("unchecked")
        public Class<Block> blockClass() {
            // This mirrors the item adapter, with the same unchecked cast, here relying on the
            // implementation's class being a `Block` subtype.
            return (Class<Block>) api.blockImplementation(data.factory()).blockClass();
        }

        @Override
        public BlockBuilder template(MMDMaterial material) {
            return data.builder(id, material);
        }

        @Override
        public Block create(MMDMaterial material, MMDBlock definition) {
            return api.blockImplementation(data.factory()).create(material, definition, data.factoryData());
        }
    }
}
