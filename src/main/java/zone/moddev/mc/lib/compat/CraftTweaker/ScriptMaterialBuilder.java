/*
 * Gathers a material definition from a script and registers it. The constructor puts the name in
 * the mmdlib namespace and reads the catalog snapshot once, to learn the available item, block and
 * entity parts and the default selection. Properties, parts, harvest tags, special stats and
 * runtime settings are then changed through getters, setters and chained add/remove methods. build
 * combines them into MaterialProperties, MaterialSelection and MaterialRuntimeSettings, adds the
 * material to ScriptDefinitions, and registers a display-name resource only when one was set. The
 * word "all" clears a collection in remove methods and is rejected in add methods.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

import org.openzen.zencode.java.ZenCodeType;

import zone.moddev.mc.lib.common.builders.MaterialBuilder;
import zone.moddev.mc.lib.common.types.MaterialPart;
import zone.moddev.mc.lib.common.types.MaterialProperties;
import zone.moddev.mc.lib.common.types.MaterialRuntimeSettings;
import zone.moddev.mc.lib.common.types.MaterialSelection;
import zone.moddev.mc.lib.common.types.PartSelection;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/definitions/MaterialBuilder")
@ZenCodeType.Name("mods.mmdlib.MaterialBuilder")
public final class ScriptMaterialBuilder {

    /**
     * Keyword meaning every entry, accepted only by the remove methods.
     */
    private static final String ALL = "all";
    private final ResourceLocation name;
    /**
     * Parts from the construction-time snapshot. Add and remove names are resolved against these
     * sets, and the entity set goes into the selection unchanged.
     */
    private final Set<MaterialPart> availableItems;
    private final Set<MaterialPart> availableBlocks;
    private final Set<MaterialPart> availableEntities;
    /**
     * Start as copies of the default selection, so adding or removing parts never touches the
     * defaults' own sets.
     */
    private final Set<MaterialPart> items;
    private final Set<MaterialPart> blocks;
    private final Set<ResourceLocation> harvestTags = new LinkedHashSet<>();
    private final Map<String, Double> special = new LinkedHashMap<>();
    /**
     * An empty value means build registers no display-name resource.
     */
    private String displayName = "";
    private String type = MaterialProperties.DEFAULT.type();
    private int color = MaterialProperties.DEFAULT.color();
    /**
     * These four stats start at zero unless a script sets them.
     */
    private double hardness;
    private double strength;
    private double magic;
    private double damage;
    private boolean hasFluid;
    private ResourceLocation fluid;
    /**
     * Runtime settings start from MaterialRuntimeSettings.DEFAULT, and build passes them together
     * through runtime().
     */
    private Optional<ResourceLocation> repairItem = MaterialRuntimeSettings.DEFAULT.repairItem();
    private ResourceLocation incorrectBlocks = MaterialRuntimeSettings.DEFAULT.incorrectBlocks();
    private ResourceLocation baseBlock = MaterialRuntimeSettings.DEFAULT.baseBlock();
    private ResourceLocation blockSetType = MaterialRuntimeSettings.DEFAULT.blockSetType();
    private Optional<String> blockSound = MaterialRuntimeSettings.DEFAULT.blockSound();
    private Optional<String> mapColor = MaterialRuntimeSettings.DEFAULT.mapColor();

    @ZenCodeType.Constructor
    public ScriptMaterialBuilder(String name) {
        // A bare name gets the mmdlib namespace, for example "copper" becomes "mmdlib:copper".
        // "minecraft:copper" parses but is rejected by the check below, with a message suggesting
        // "copper".
        var id = ResourceLocation.parse(name.contains(":") ? name : "mmdlib:" + name);
        if (!id.getNamespace().equals("mmdlib")) {
            throw new IllegalArgumentException("Script materials are registered in the mmdlib namespace; use \"" +
                    id.getPath() + "\" instead of \"" + name + "\"");
        }
        this.name = id;
        // Available parts and defaults come from this one snapshot; later catalog changes are not
        // re-read by this builder.
        var snapshot = ScriptDefinitions.catalog().snapshot();
        var parts = snapshot.parts();
        var defaults = MaterialSelection.defaults(snapshot);
        this.availableItems = parts.items();
        this.availableBlocks = parts.blocks();
        this.availableEntities = parts.entities();
        this.items = new LinkedHashSet<>(defaults.items());
        this.blocks = new LinkedHashSet<>(defaults.blocks());
        this.hasFluid = defaults.hasFluid();
        this.fluid = defaults.fluidModule();
    }

    @ZenCodeType.Getter("name")
    public String getName() {
        return name.toString();
    }

    @ZenCodeType.Getter("type")
    public String getType() {
        return type;
    }

    @ZenCodeType.Setter("type")
    public void setType(String type) {
        this.type = type;
    }

    @ZenCodeType.Getter("color")
    public int getColor() {
        return color;
    }

    @ZenCodeType.Setter("color")
    public void setColor(int color) {
        this.color = color;
    }

    @ZenCodeType.Getter("hardness")
    public double getHardness() {
        return hardness;
    }

    @ZenCodeType.Setter("hardness")
    public void setHardness(double hardness) {
        this.hardness = hardness;
    }

    @ZenCodeType.Getter("strength")
    public double getStrength() {
        return strength;
    }

    @ZenCodeType.Setter("strength")
    public void setStrength(double strength) {
        this.strength = strength;
    }

    @ZenCodeType.Getter("magic")
    public double getMagic() {
        return magic;
    }

    @ZenCodeType.Setter("magic")
    public void setMagic(double magic) {
        this.magic = magic;
    }

    @ZenCodeType.Getter("damage")
    public double getDamage() {
        return damage;
    }

    @ZenCodeType.Setter("damage")
    public void setDamage(double damage) {
        this.damage = damage;
    }

    @ZenCodeType.Getter("hasFluid")
    public boolean getHasFluid() {
        return hasFluid;
    }

    @ZenCodeType.Setter("hasFluid")
    public void setHasFluid(boolean hasFluid) {
        this.hasFluid = hasFluid;
    }

    @ZenCodeType.Getter("fluid")
    public String getFluid() {
        return fluid.toString();
    }

    @ZenCodeType.Setter("fluid")
    public void setFluid(String fluid) {
        // Only parses the id. hasFluid is a separate flag and is not changed here.
        this.fluid = ResourceLocation.parse(fluid);
    }

    @ZenCodeType.Getter("items")
    public String[] getItems() {
        // Sorted by id, so the result does not depend on the order parts were added.
        return ids(items);
    }

    @ZenCodeType.Method
    public ScriptMaterialBuilder addItems(String... names) {
        // Names are resolved with removing false, so "all" gives whatever PartSelection.parse
        // yields, and names starting with "!" are rejected.
        items.addAll(resolve(names, availableItems, "item", false));
        return this;
    }

    @ZenCodeType.Method
    public ScriptMaterialBuilder removeItems(String... names) {
        // With removing true, "all" removes every available item part, not only the default ones.
        items.removeAll(resolve(names, availableItems, "item", true));
        return this;
    }

    @ZenCodeType.Getter("blocks")
    public String[] getBlocks() {
        return ids(blocks);
    }

    @ZenCodeType.Method
    public ScriptMaterialBuilder addBlocks(String... names) {
        blocks.addAll(resolve(names, availableBlocks, "block", false));
        return this;
    }

    @ZenCodeType.Method
    public ScriptMaterialBuilder removeBlocks(String... names) {
        blocks.removeAll(resolve(names, availableBlocks, "block", true));
        return this;
    }

    @ZenCodeType.Getter("harvestTags")
    public String[] getHarvestTags() {
        // Unlike items and blocks, tags are returned in insertion order, not sorted.
        return harvestTags.stream().map(ResourceLocation::toString).toArray(String[]::new);
    }

    @ZenCodeType.Method
    public ScriptMaterialBuilder addHarvestTags(String... tags) {
        // Tags are handled one by one, so if a later tag fails to parse, the earlier ones in the
        // same call are already added.
        for (var tag : tags) {
            if (tag.equals(ALL)) {
                throw new IllegalArgumentException("\"all\" can only remove harvest tags, not add them");
            }
            harvestTags.add(ResourceLocation.parse(tag));
        }
        return this;
    }

    @ZenCodeType.Method
    public ScriptMaterialBuilder removeHarvestTags(String... tags) {
        for (var tag : tags) {
            if (tag.equals(ALL)) {
                // "all" clears every tag. Removing a tag that is not present does nothing, but a
                // malformed one throws after any earlier tags in the call were removed.
                harvestTags.clear();
            } else {
                harvestTags.remove(ResourceLocation.parse(tag));
            }
        }
        return this;
    }

    @ZenCodeType.Method
    public ScriptMaterialBuilder addSpecial(String key, double value) {
        if (key.equals(ALL)) {
            throw new IllegalArgumentException("\"all\" is not a special stat name");
        }
        // put replaces any earlier value for the same key.
        special.put(key, value);
        return this;
    }

    @ZenCodeType.Method
    public ScriptMaterialBuilder removeSpecial(String... keys) {
        for (var key : keys) {
            if (key.equals(ALL)) {
                special.clear();
            } else {
                special.remove(key);
            }
        }
        return this;
    }

    @ZenCodeType.Method
    public void build() {
        // Harvest tags and special stats are passed as unmodifiable copies. The selection receives
        // the part sets, every available entity part, two empty sets and the fluid settings.
        var material = MaterialBuilder.create()
                .setName(name)
                .setProperties(new MaterialProperties(
                        type,
                        color,
                        hardness,
                        strength,
                        magic,
                        damage,
                        Set.copyOf(harvestTags),
                        Map.copyOf(special)))
                .setSelection(new MaterialSelection(items, blocks, availableEntities, hasFluid,
                        Set.of(), Set.of(), fluid))
                .setRuntime(runtime())
                .build();
        ScriptDefinitions.add(material);
        // Blank display names are skipped, so no resource is registered for them.
        if (!displayName.isEmpty()) {
            ScriptDefinitions.resources("material", name,
                    ScriptResourceOptions.DEFAULT.named(displayName));
        }
    }

    @ZenCodeType.Getter("repairItem")
    public String getRepairItem() {
        // An absent repair item reads back as "", and the setter turns "" back into absent, so the
        // two round-trip.
        return repairItem.map(Object::toString).orElse("");
    }

    @ZenCodeType.Setter("repairItem")
    public void setRepairItem(String value) {
        repairItem = value.isEmpty() ? Optional.empty() : Optional.of(ResourceLocation.parse(value));
    }

    @ZenCodeType.Getter("incorrectBlocks")
    public String getIncorrectBlocks() {
        return incorrectBlocks.toString();
    }

    @ZenCodeType.Setter("incorrectBlocks")
    public void setIncorrectBlocks(String value) {
        incorrectBlocks = ResourceLocation.parse(value);
    }

    @ZenCodeType.Getter("baseBlock")
    public String getBaseBlock() {
        return baseBlock.toString();
    }

    @ZenCodeType.Setter("baseBlock")
    public void setBaseBlock(String value) {
        baseBlock = ResourceLocation.parse(value);
    }

    @ZenCodeType.Getter("blockSetType")
    public String getBlockSetType() {
        return blockSetType.toString();
    }

    @ZenCodeType.Setter("blockSetType")
    public void setBlockSetType(String value) {
        blockSetType = ResourceLocation.parse(value);
    }

    @ZenCodeType.Getter("blockSound")
    public String getBlockSound() {
        return blockSound.map(Object::toString).orElse("");
    }

    @ZenCodeType.Setter("blockSound")
    public void setBlockSound(String value) {
        // Validation runs before assignment, so an invalid value leaves the previous sound in
        // place.
        validateBlockSound(value);
        blockSound = value.isEmpty() ? Optional.empty() : Optional.of(value);
    }

    @ZenCodeType.Getter("mapColor")
    public String getMapColor() {
        return mapColor.map(Object::toString).orElse("");
    }

    @ZenCodeType.Setter("mapColor")
    public void setMapColor(String value) {
        // Same order as blockSound: an invalid name throws and the old map color is kept.
        validateMapColor(value);
        mapColor = value.isEmpty() ? Optional.empty() : Optional.of(value);
    }

    @ZenCodeType.Method
    public ScriptMaterialBuilder toolDurability(int value) {
        // Stored as a double special stat, for example 250 becomes tool_durability = 250.0. Zero
        // and negative values throw.
        if (value < 1) {
            throw new IllegalArgumentException("Invalid toolDurability: " + value);
        }
        return addSpecial("tool_durability", value);
    }

    @ZenCodeType.Method
    public ScriptMaterialBuilder toolEfficiency(double value) {
        // Rejects NaN, infinity, negative values and anything above Float.MAX_VALUE, so the value
        // always fits in a float.
        if (!Double.isFinite(value) || value < 0 || value > Float.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid toolEfficiency: " + value);
        }
        return addSpecial("tool_efficiency", value);
    }

    @ZenCodeType.Method
    public ScriptMaterialBuilder attackDamage(double value) {
        // Unlike efficiency, negative damage is allowed; only the magnitude is capped at
        // Float.MAX_VALUE.
        if (!Double.isFinite(value) || Math.abs(value) > Float.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid attackDamage: " + value);
        }
        return addSpecial("base_attack_damage", value);
    }

    @ZenCodeType.Method
    public ScriptMaterialBuilder enchantability(int value) {
        // Zero is allowed; only negative values throw.
        if (value < 0) {
            throw new IllegalArgumentException("Invalid enchantability: " + value);
        }
        return addSpecial("enchantability", value);
    }

    @ZenCodeType.Method
    public ScriptMaterialBuilder repairWith(ScriptItemReference item) {
        // These reference helpers forward the reference's id to the string setters and adders, so
        // the same parsing and checks apply.
        setRepairItem(item.getId());
        return this;
    }

    @ZenCodeType.Method
    public ScriptMaterialBuilder baseBlockFrom(ScriptBlockReference block) {
        setBaseBlock(block.getId());
        return this;
    }

    @ZenCodeType.Method
    public ScriptMaterialBuilder incorrectBlocksTag(ScriptBlockTagReference tag) {
        setIncorrectBlocks(tag.getId());
        return this;
    }

    @ZenCodeType.Method
    public ScriptMaterialBuilder addHarvestTag(ScriptBlockTagReference tag) {
        return addHarvestTags(tag.getId());
    }

    @ZenCodeType.Method
    public ScriptMaterialBuilder addItemModule(ScriptItemModuleReference module) {
        return addItems(module.getId());
    }

    @ZenCodeType.Method
    public ScriptMaterialBuilder addBlockModule(ScriptBlockModuleReference module) {
        return addBlocks(module.getId());
    }

    @ZenCodeType.Getter("displayName")
    public String getDisplayName() {
        return displayName;
    }

    @ZenCodeType.Setter("displayName")
    public void setDisplayName(String value) {
        // Called only for its checks: the result is discarded, and if it throws, displayName is
        // left unchanged.
        ScriptResourceOptions.DEFAULT.named(value);
        displayName = value;
    }

    private MaterialRuntimeSettings runtime() {
        // The material's own name is passed as one runtime field, along with two fixed false
        // flags.
        return new MaterialRuntimeSettings(repairItem, incorrectBlocks, baseBlock,
                blockSetType, name, blockSound, mapColor, false, false);
    }

    // A namespaced value names a sound event; a plain one must match a SoundType constant.
    private static void validateBlockSound(String value) {
        if (value.indexOf(':') >= 0) {
            ResourceLocation.parse(value);
            return;
        }
        // An empty value means no sound and needs no lookup.
        if (value.isEmpty()) {
            return;
        }
        try {
            // A plain name is matched case-insensitively against SoundType's public fields, for
            // example "stone" is looked up as STONE; no such field throws
            // IllegalArgumentException.
            SoundType.class.getField(value.toUpperCase(Locale.ROOT));
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Unknown blockSound: " + value, exception);
        }
    }

    private static void validateMapColor(String value) {
        if (value.isEmpty()) {
            return;
        }
        try {
            // Like blockSound, the name is upper-cased and looked up as a public field of
            // MapColor, for example "stone" as STONE.
            MapColor.class.getField(value.toUpperCase(Locale.ROOT));
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Unknown mapColor: " + value, exception);
        }
    }

    private static Set<MaterialPart> resolve(String[] names, Set<MaterialPart> available, String section,
                                             boolean removing) {
        for (var name : names) {
            // Leaving a part out with a "!" prefix is refused here; scripts must call the matching
            // remove method instead.
            if (name.startsWith("!")) {
                throw new IllegalArgumentException("Use remove instead of \"" + name + "\" to leave out a "
                        + section + " part");
            }
        }
        try {
            // The names are joined with spaces into one selection string, for example ["ingot",
            // "nugget"] becomes "ingot nugget", and parsed against the available parts.
            var parts = PartSelection.parse(String.join(" ", names), available);
            // Removing "all" drops every available part, not only the parsed selection.
            return removing && Arrays.asList(names).contains(ALL) ? available : parts;
        } catch (IllegalArgumentException exception) {
            // Parse failures are rethrown with the section named, for example "Unknown block part:
            // <message>".
            throw new IllegalArgumentException("Unknown " + section + " part: " + exception.getMessage(),
                    exception);
        }
    }

    private static String[] ids(Set<MaterialPart> parts) {
        // Returns the ids sorted in natural string order.
        return parts.stream()
                .map(MaterialPart::id)
                .sorted()
                .toArray(String[]::new);
    }
}
