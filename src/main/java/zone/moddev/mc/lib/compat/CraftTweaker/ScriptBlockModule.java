/*
 * Gives scripts a way to define a new block module, either from scratch based on mmdlib:block or
 * from another module. The factory, the material defaults flag and the inherited block properties
 * can be changed before build() registers the module in the catalog and links it to its base.
 * copy() forks the current state under a new id.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.openzen.zencode.java.ZenCodeType;

import zone.moddev.mc.lib.common.modules.DataModules;
import zone.moddev.mc.lib.common.types.PartMetadata;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/definitions/BlockModule")
@ZenCodeType.Name("mods.mmdlib.BlockModule")
public final class ScriptBlockModule extends ScriptBlockProperties {
    private final ResourceLocation id;
    private final DataModules.Block base;
    private ResourceLocation factory;
    private boolean materialDefaults;
    private final ResourceLocation baseId;

    @ZenCodeType.Constructor
    public ScriptBlockModule(String name) {
        this(name, "mmdlib:block");
    }

    @ZenCodeType.Constructor
    public ScriptBlockModule(String name, String basedOn) {
        this(mmdlibId(name, "block module"), ResourceLocation.parse(basedOn));
    }

    @ZenCodeType.Constructor
    public ScriptBlockModule(String name, ScriptBlockModuleReference basedOn) {
        this(name, basedOn.getId());
    }

    @ZenCodeType.Getter("reference")
    public ScriptBlockModuleReference getReference() {
        return new ScriptBlockModuleReference(id.toString());
    }

    @ZenCodeType.Method
    public ScriptBlockModule copy(String name) {
        ResourceLocation targetId = mmdlibId(name, "block module");
        // A copy must not reuse the source's own id.
        if (targetId.equals(id)) {
            throw new IllegalArgumentException("Copy needs a different module ID");
        }
        // The snapshot captures the current edits, meaning the factory, the flag, the factory data
        // and the template, along with the base's required mod and part. It becomes the copy's
        // base, while baseId still points at the original base module.
        DataModules.Block snapshot = new DataModules.Block(factory, base.requiredMod(), materialDefaults,
                factoryData(), template(), base.part());
        ScriptBlockModule target = new ScriptBlockModule(targetId, baseId, snapshot);
        // Class hooks, resource options and hooks are transferred after the target is constructed,
        // because its constructor resets the resource options from baseId.
        copyClassHooksTo(target);
        target.resourceOptions = resourceOptions;
        copyHooksTo(target);
        return target;
    }

    private ScriptBlockModule(ResourceLocation id, ResourceLocation baseId) {
        // The base module must already be in the catalog when this constructor runs.
        this(id, baseId, ScriptDefinitions.catalog().blockModule(baseId));
    }

    private ScriptBlockModule(ResourceLocation id, ResourceLocation baseId, DataModules.Block base) {
        super(base.template(), base.factoryData());
        this.id = id;
        resourceOptions = ScriptDefinitions.resourceOptions("block_module", baseId);
        this.baseId = baseId;
        this.base = base;
        factory = base.factory();
        materialDefaults = base.materialDefaults();
    }

    @ZenCodeType.Getter("name")
    public String getName() {
        return id.toString();
    }

    @ZenCodeType.Getter("factory")
    public String getFactory() {
        return factory.toString();
    }

    @ZenCodeType.Setter("factory")
    public void setFactory(String factory) {
        ResourceLocation id = ResourceLocation.parse(factory);
        // The implementation is looked up before the field is assigned, so a failed lookup leaves
        // the previous factory in place.
        ScriptDefinitions.catalog().blockImplementation(id);
        this.factory = id;
    }

    @ZenCodeType.Getter("materialDefaults")
    public boolean getMaterialDefaults() {
        return materialDefaults;
    }

    @ZenCodeType.Setter("materialDefaults")
    public void setMaterialDefaults(boolean materialDefaults) {
        this.materialDefaults = materialDefaults;
    }

    @Override
    ResourceLocation definitionId() {
        return id;
    }

    @Override
    ResourceLocation factoryId() {
        return factory;
    }

    @Override
    @ZenCodeType.Method
    public void build() {
        validateBlock();
        PartMetadata part = base.part();
        // The registered part keeps the base's entity factory, entity data and block entity, but
        // its list is reset to empty.
        ScriptDefinitions.catalog().registerBlockModule(id,
                new DataModules.Block(factory, base.requiredMod(), materialDefaults, factoryData(), template(),
                        new PartMetadata(List.of(), part.entityFactory(), part.entityData(), part.blockEntity())));
        ScriptDefinitions.resources("block_module", id, resourceOptions);
        // The new module is linked to baseId with an empty set.
        ScriptDefinitions.module(id, baseId, Set.of());
    }
}
