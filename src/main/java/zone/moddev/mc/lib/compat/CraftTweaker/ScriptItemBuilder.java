/*
 * Lets a script define one standalone item on top of an existing item module. The constructors
 * resolve the module, which defaults to mmdlib:ingot. They seed the inherited properties from that
 * module's template, recorded tags and resource options, with empty factory data. Setters from
 * ScriptItemProperties then change those values. build registers a StandaloneItem under the item's
 * ID with the edited template and requests its resources.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.openzen.zencode.java.ZenCodeType.Constructor;
import org.openzen.zencode.java.ZenCodeType.Getter;
import org.openzen.zencode.java.ZenCodeType.Method;
import org.openzen.zencode.java.ZenCodeType.Name;

import zone.moddev.mc.lib.common.types.FactoryData;
import zone.moddev.mc.lib.common.types.MaterialRuntimeSettings;
import zone.moddev.mc.lib.common.types.StandaloneItem;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/definitions/ItemBuilder")
@Name("mods.mmdlib.ItemBuilder")
public final class ScriptItemBuilder extends ScriptItemProperties {
    private final ResourceLocation id;
    private final ResourceLocation module;

    @Constructor
    public ScriptItemBuilder(String name) {
        // A one-argument call uses mmdlib:ingot as the module, so ItemBuilder("x") is the same as
        // ItemBuilder("x", "mmdlib:ingot").
        this(name, "mmdlib:ingot");
    }

    @Constructor
    public ScriptItemBuilder(String name, String module) {
        // The name becomes the item's ID through mmdlibId. The module string is parsed as a
        // resource location, so a malformed one throws here, before the catalog lookup in the
        // private constructor.
        this(mmdlibId(name, "item"), ResourceLocation.parse(module));
    }

    @Constructor
    public ScriptItemBuilder(String name, ScriptItemModuleReference module) {
        this(name, module.getId());
    }

    @Getter("reference")
    public ScriptItemReference getReference() {
        return new ScriptItemReference(id.toString());
    }

    private ScriptItemBuilder(ResourceLocation id, ResourceLocation module) {
        // The module is looked up in the catalog when the builder is created. If no tags are
        // recorded for the module, the item starts with an empty tag set.
        super(
                ScriptDefinitions.catalog().itemModule(module).template(),
                FactoryData.EMPTY,
                ScriptDefinitions.itemTags().getOrDefault(module, Set.of())
        );
        this.id = id;
        resourceOptions = ScriptDefinitions.resourceOptions("item_module", module);
        this.module = module;
    }

    @Getter("name")
    public String getName() {
        return id.toString();
    }

    @Getter("module")
    public String getModule() {
        return module.toString();
    }

    @Override
    ResourceLocation definitionId() {
        return id;
    }

    @Method
    @Override
    public void build() {
        // The runtime settings copy every DEFAULT field except the last two booleans, which are
        // set to false.
        var base = MaterialRuntimeSettings.DEFAULT;
        var runtime = new MaterialRuntimeSettings(
                base.repairItem(), base.incorrectBlocks(), base.baseBlock(),
                base.blockSetType(), base.armorTexture(), base.blockSound(),
                base.mapColor(), false, false
        );
        var template = template();
        template.toBuilder().setName(module).forMaterial(id).setRegistryName(id).build();
        ScriptDefinitions.add(
                id,
                new StandaloneItem(module, factoryData(), Optional.of(template), runtime),
                tags()
        );
        // The resources are requested under the "item" kind, using the options taken from the
        // module's "item_module" options at construction.
        ScriptDefinitions.resources("item", id, resourceOptions);
    }
}
