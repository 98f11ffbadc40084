/*
 * Gives scripts a builder for a single standalone block that is backed by a block module,
 * defaulting to mmdlib:block. Scripts set the base block, block set type and block entity data as
 * properties, and build() then registers a StandaloneBlock with the script definitions and records
 * its resource options. Construction reads the module's template from the catalog, and build()
 * reads the builder's state as it stands when it is called.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker.api.data.IData;
import com.blamejared.crafttweaker_annotations.annotations.Document;
import com.google.gson.JsonElement;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.openzen.zencode.java.ZenCodeType;

import zone.moddev.mc.lib.common.types.FactoryData;
import zone.moddev.mc.lib.common.types.MaterialRuntimeSettings;
import zone.moddev.mc.lib.common.types.StandaloneBlock;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/definitions/BlockBuilder")
@ZenCodeType.Name("mods.mmdlib.BlockBuilder")
public final class ScriptBlockBuilder extends ScriptBlockProperties {
    private final ResourceLocation id;
    private final ResourceLocation module;
    /**
     * Both values start from MaterialRuntimeSettings.DEFAULT and are stored as strings, which
     * build() parses back into ids.
     */
    private String baseBlock = MaterialRuntimeSettings.DEFAULT.baseBlock().toString();
    private String blockSetType = MaterialRuntimeSettings.DEFAULT.blockSetType().toString();
    private FactoryData blockEntityData = FactoryData.EMPTY;

    @ZenCodeType.Constructor
    public ScriptBlockBuilder(String name) {
        this(name, "mmdlib:block");
    }

    @ZenCodeType.Constructor
    public ScriptBlockBuilder(String name, String module) {
        // The name becomes an id through mmdlibId with "block" as its label, and the module string
        // is parsed as a resource location.
        this(mmdlibId(name, "block"), ResourceLocation.parse(module));
    }

    @ZenCodeType.Constructor
    public ScriptBlockBuilder(String name, ScriptBlockModuleReference module) {
        this(name, module.getId());
    }

    @ZenCodeType.Getter("reference")
    public ScriptBlockReference getReference() {
        return new ScriptBlockReference(id.toString());
    }

    private ScriptBlockBuilder(ResourceLocation id, ResourceLocation module) {
        // The module must already be in the catalog when the builder is created, because its
        // template is copied here.
        super(ScriptDefinitions.catalog().blockModule(module).template(), FactoryData.EMPTY);
        this.id = id;
        // Resource options start from those of the block module, keyed as "block_module".
        resourceOptions = ScriptDefinitions.resourceOptions("block_module", module);
        this.module = module;
        // Every new builder starts with the pickaxe mineable tag.
        addTags("minecraft:mineable/pickaxe");
    }

    @ZenCodeType.Getter("name")
    public String getName() {
        return id.toString();
    }

    @ZenCodeType.Getter("module")
    public String getModule() {
        return module.toString();
    }

    @ZenCodeType.Method
    public ScriptBlockBuilder baseBlockFrom(ScriptBlockReference block) {
        setBaseBlock(block.getId());
        return this;
    }

    @ZenCodeType.Getter("baseBlock")
    public String getBaseBlock() {
        return baseBlock;
    }

    @ZenCodeType.Setter("baseBlock")
    public void setBaseBlock(String baseBlock) {
        // Parsing before storing both rejects malformed ids at set time and normalizes the value,
        // so "stone" is stored as "minecraft:stone".
        this.baseBlock = ResourceLocation.parse(baseBlock).toString();
    }

    @ZenCodeType.Getter("blockSetType")
    public String getBlockSetType() {
        return blockSetType;
    }

    @ZenCodeType.Setter("blockSetType")
    public void setBlockSetType(String blockSetType) {
        this.blockSetType = ResourceLocation.parse(blockSetType).toString();
    }

    @ZenCodeType.Setter("blockEntityData")
    public void setBlockEntityData(IData data) {
        JsonElement json = ScriptData.json(data);
        // Only JSON objects are accepted, so a list or a single value from the script is rejected
        // here.
        if (!json.isJsonObject()) {
            throw new IllegalArgumentException("blockEntityData must be a map, such as {speed: 2}");
        }
        blockEntityData = new FactoryData(json);
    }

    @Override
    ResourceLocation definitionId() {
        return id;
    }

    @Override
    ResourceLocation factoryId() {
        // The factory is looked up in the module's catalog entry on each call, not stored on the
        // builder.
        return ScriptDefinitions.catalog().blockModule(module).factory();
    }

    @Override
    @ZenCodeType.Method
    public void build() {
        validateBlock();
        MaterialRuntimeSettings defaults = MaterialRuntimeSettings.DEFAULT;
        // Only the base block and the block set type come from the builder. Every other setting
        // stays at its default, and the two trailing flags are false.
        MaterialRuntimeSettings runtime = new MaterialRuntimeSettings(defaults.repairItem(),
                defaults.incorrectBlocks(), ResourceLocation.parse(baseBlock), ResourceLocation.parse(blockSetType),
                defaults.armorTexture(), defaults.blockSound(), defaults.mapColor(), false, false);
        ScriptDefinitions.add(id, new StandaloneBlock(module, factoryData(), Optional.of(template()), runtime,
                blockEntityData));
        // Resources are recorded after the definition is added, under the "block" kind.
        ScriptDefinitions.resources("block", id, resourceOptions);
    }
}
