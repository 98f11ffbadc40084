/*
 * Lets a script define a new item module derived from an existing one, or copy one that is still
 * being defined. Construction pulls the base module's template, factory data, factory, tags and
 * resource options. Script setters then change these values. build registers a DataModules.Item
 * under the new ID, requests its resources and records the module with its base ID and tags. copy
 * snapshots the current state into a second definition that has its own ID.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.openzen.zencode.java.ZenCodeType.Constructor;
import org.openzen.zencode.java.ZenCodeType.Getter;
import org.openzen.zencode.java.ZenCodeType.Method;
import org.openzen.zencode.java.ZenCodeType.Name;
import org.openzen.zencode.java.ZenCodeType.Setter;

import zone.moddev.mc.lib.common.modules.DataModules;
import zone.moddev.mc.lib.common.types.PartMetadata;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/definitions/ItemModule")
@Name("mods.mmdlib.ItemModule")
public final class ScriptItemModule extends ScriptItemProperties {
    private final ResourceLocation id;
    private final ResourceLocation baseId;
    private final DataModules.Item base;
    /**
     * Starts as the base module's factory. It is the only module-level field that scripts can
     * replace.
     */
    private ResourceLocation factory;

    @Constructor
    public ScriptItemModule(String name) {
        this(name, "mmdlib:ingot");
    }

    @Constructor
    public ScriptItemModule(String name, String basedOn) {
        // The name goes through mmdlibId as an "item module". The base ID is parsed as a resource
        // location, so a malformed base throws before the catalog lookup.
        this(mmdlibId(name, "item module"), ResourceLocation.parse(basedOn));
    }

    @Constructor
    public ScriptItemModule(String name, ScriptItemModuleReference basedOn) {
        this(name, basedOn.getId());
    }

    @Getter("reference")
    public ScriptItemModuleReference getReference() {
        return new ScriptItemModuleReference(id.toString());
    }

    @Method
    public ScriptItemModule copy(String name) {
        var targetId = mmdlibId(name, "item module");
        // The check compares resolved IDs, so a different name that maps to this module's ID is
        // also rejected.
        if (targetId.equals(id)) {
            throw new IllegalArgumentException("Copy needs a different module ID");
        }
        // The snapshot takes the current factory, factory data and template, including edited
        // properties and events. The required mod and part come from the base, so the copy starts
        // from this module's present state.
        var snapshot = new DataModules.Item(
                factory, base.requiredMod(), factoryData(), template(), base.part()
        );
        var target = new ScriptItemModule(targetId, baseId, snapshot);
        // The constructor seeded the copy with the tags recorded for the base ID. Removing them
        // and adding this module's tag strings gives the copy this module's tags instead.
        target.removeTags("all");
        target.addTags(tags().stream().map(tag -> tag.toString()).toArray(String[]::new));
        // The copy takes this module's resource options by reference. It does not keep the ones
        // the constructor re-read for the base ID.
        target.resourceOptions = resourceOptions;
        copyHooksTo(target);
        return target;
    }

    private ScriptItemModule(ResourceLocation id, ResourceLocation baseId) {
        // Looks up the base module in the catalog and then delegates. copy skips this lookup by
        // passing its own snapshot.
        this(id, baseId, ScriptDefinitions.catalog().itemModule(baseId));
    }

    private ScriptItemModule(
            ResourceLocation id, ResourceLocation baseId, DataModules.Item base
    ) {
        super(base.template(), base.factoryData(), ScriptDefinitions.itemTags().getOrDefault(baseId, Set.of()));
        this.id = id;
        resourceOptions = ScriptDefinitions.resourceOptions("item_module", baseId);
        this.baseId = baseId;
        this.base = base;
        factory = base.factory();
    }

    @Getter("name")
    public String getName() {
        return id.toString();
    }

    @Getter("factory")
    public String getFactory() {
        return factory.toString();
    }

    @Setter("factory")
    public void setFactory(String factory) {
        var id = ResourceLocation.parse(factory);
        // The lookup runs before the assignment, so anything it throws leaves the previous factory
        // in place.
        ScriptDefinitions.catalog().itemImplementation(id);
        this.factory = id;
    }

    @Override
    ResourceLocation definitionId() {
        return id;
    }

    @Method
    @Override
    public void build() {
        // The registered part keeps the base's entity factory, entity data and block entity, but
        // its first field is replaced with an empty list.
        var part = base.part();
        ScriptDefinitions.catalog().registerItemModule(
                id,
                new DataModules.Item(
                        factory,
                        base.requiredMod(),
                        factoryData(),
                        template(),
                        new PartMetadata(
                                List.of(), part.entityFactory(),
                                part.entityData(), part.blockEntity()
                        )
                )
        );
        ScriptDefinitions.resources("item_module", id, resourceOptions);
        ScriptDefinitions.module(id, baseId, tags());
    }
}
