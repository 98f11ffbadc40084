/*
 * Holds the block settings a CraftTweaker script can edit for one block definition. The
 * constructor fills them from a BlockTemplate's properties and from an optional "redstone" object
 * in the factory JSON. Script calls change the fields through chainable methods and Zen getters
 * and setters, and every redstone setter also raises the redstone flag. validateBlock checks drop,
 * hook and redstone combinations against the subclass's factoryId, throwing
 * IllegalArgumentException on a bad mix. template() and factoryData() turn the current fields back
 * into a BlockTemplate and a JSON payload, and event hooks wrap engine contexts in script context
 * objects.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.openzen.zencode.java.ZenCodeType;

import zone.moddev.mc.lib.api.MaterialEventTypes;
import zone.moddev.mc.lib.common.codecs.BlockTemplate;
import zone.moddev.mc.lib.common.runtime.RedstoneBlock;
import zone.moddev.mc.lib.common.types.FactoryData;
import zone.moddev.mc.lib.common.types.MMDBlock;
import zone.moddev.mc.lib.common.types.MaterialPart;
import zone.moddev.mc.lib.common.types.PartMetadata;

@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/definitions/BlockProperties")
@ZenCodeType.Name("mods.mmdlib.BlockProperties")
public abstract class ScriptBlockProperties extends ScriptDefinitionProperties {

    /**
     * validateBlock compares factoryId() to this id; stepped-on and random-tick hooks and any
     * redstone settings are accepted only when the subclass reports this factory.
     */
    private static final ResourceLocation BLOCK_FACTORY = ResourceLocation.parse("mmdlib:block");
    private final BlockTemplate base;
    private float hardness;
    private float blastResistance;
    private float friction;
    private float speedFactor;
    private float jumpFactor;
    private int lightLevel;
    private boolean requiresCorrectTool;
    private boolean collision;
    private boolean occlusion;
    private boolean randomTicks;
    private boolean replaceable;
    private String sound;
    private String mapColor;
    private boolean hasItem;
    private boolean redstone;
    private boolean redstoneInput;
    private boolean redstoneOutput;
    private boolean strongPower;
    private boolean directional;
    /**
     * Stays 1 when the JSON has no redstone object; when one is present without "delay" the
     * constructor sets it to 0, which factoryData then leaves out.
     */
    private int redstoneDelay = 1;
    /**
     * Empty means factoryData writes no comparator entry; an all-digit string is written as a
     * number and any other non-empty string as text.
     */
    private String comparator = "";
    /**
     * Null unless the JSON "output" is something other than "state"; then it holds that integer,
     * so "output": 7 stores 7 and factoryData writes 7 back.
     */
    private Integer constantOutput;
    /**
     * Null means no face list was given: the getters then report ["all"] and factoryData omits the
     * key.
     */
    private Set<String> outputFaces;
    private Set<String> inputFaces;
    /**
     * Set by onSteppedOn and onRandomTick, whose events are fired by the block class itself rather
     * than by a platform event; validateBlock rejects it for other factories.
     */
    private boolean classHooks;

    /**
     * Passes tags, events and factory data to the parent, then seeds the redstone fields from the
     * JSON and the plain block fields from the template's properties.
     */
    ScriptBlockProperties(BlockTemplate base, FactoryData factoryData) {
        super(base.tags(), base.events(), factoryData);
        this.base = base;

        JsonElement json = factoryData.json();
        // The pattern match needs a JSON object root whose "redstone" value is itself an object;
        // if "redstone" is absent or not an object, the flag stays false and every redstone field
        // keeps its default.
        if (json.isJsonObject() && json.getAsJsonObject().get("redstone") instanceof JsonObject r) {
            redstone = true;
            redstoneInput = r.has("input") && r.get("input").getAsBoolean();
            // Only the literal "state" selects a state-driven output; any other value is read as
            // an integer below, and getAsInt throws if that value is text that is not a number.
            redstoneOutput = r.has("output") && r.get("output").getAsString().equals("state");
            if (r.has("output") && !redstoneOutput) {
                constantOutput = r.get("output").getAsInt();
            }

            strongPower = r.has("strong") && r.get("strong").getAsBoolean();
            directional = r.has("facing") && r.get("facing").getAsBoolean();
            redstoneDelay = r.has("delay") ? r.get("delay").getAsInt() : 0;
            comparator = r.has("comparator") ? r.get("comparator").getAsString() : "";
            // A missing "faces" or "inputs" key leaves the set null; a present array keeps its
            // order, with duplicates dropped by the LinkedHashSet.
            outputFaces = faces(r, "faces");
            inputFaces = faces(r, "inputs");
        }

        MMDBlock.Properties p = base.properties();
        hardness = p.hardness();
        blastResistance = p.blastResistance();
        friction = p.friction();
        speedFactor = p.speedFactor();
        jumpFactor = p.jumpFactor();
        lightLevel = p.lightLevel();
        requiresCorrectTool = p.requiresCorrectTool();
        collision = p.collision();
        occlusion = p.occlusion();
        randomTicks = p.randomTicks();
        replaceable = p.replaceable();
        sound = p.sound();
        mapColor = p.mapColor();
        // template() reads this flag to decide whether base.item() is carried over.
        hasItem = base.hasItem();
    }

    /**
     * Adds the parsed tag id through the inherited addTags and returns this, so script calls can
     * chain.
     */
    @ZenCodeType.Method
    public ScriptBlockProperties addTag(ScriptBlockTagReference tag) {
        addTags(tag.getId());
        return this;
    }

    @ZenCodeType.Method
    public ScriptBlockProperties destroyTime(float value) {
        setHardness(value);
        return this;
    }

    @ZenCodeType.Method
    public ScriptBlockProperties explosionResistance(float value) {
        setBlastResistance(value);
        return this;
    }

    /**
     * One-value form: strength(2) sets both hardness and blast resistance to 2.
     */
    @ZenCodeType.Method
    public ScriptBlockProperties strength(float value) {
        return strength(value, value);
    }

    @ZenCodeType.Method
    public ScriptBlockProperties strength(float hardness, float resistance) {
        setHardness(hardness);
        setBlastResistance(resistance);
        return this;
    }

    @ZenCodeType.Method
    public ScriptBlockProperties noCollisions() {
        setCollision(false);
        return this;
    }

    @ZenCodeType.Method
    public ScriptBlockProperties noOcclusion() {
        setOcclusion(false);
        return this;
    }

    @ZenCodeType.Method
    public ScriptBlockProperties requiresToolToDrop() {
        return requiresToolToDrop(true);
    }

    @ZenCodeType.Method
    public ScriptBlockProperties requiresToolToDrop(boolean value) {
        setRequiresCorrectTool(value);
        return this;
    }

    @ZenCodeType.Method
    public ScriptBlockProperties noCorrespondingItem() {
        setHasItem(false);
        return this;
    }

    @ZenCodeType.Method
    public ScriptBlockProperties noDrops() {
        // The three fixed drop modes pass an empty table argument; only dropsFrom supplies a table
        // id.
        resourceOptions = resourceOptions.drops("none", "");
        return this;
    }

    @ZenCodeType.Method
    public ScriptBlockProperties dropsNormally() {
        resourceOptions = resourceOptions.drops("default", "");
        return this;
    }

    @ZenCodeType.Method
    public ScriptBlockProperties dropsSelf() {
        resourceOptions = resourceOptions.drops("self", "");
        return this;
    }

    /**
     * Parses the table id and rejects the block's own loot table: for a definition
     * "mmdlib:tin_block", passing "mmdlib:blocks/tin_block" throws. An id written without a
     * namespace parses under "minecraft".
     */
    @ZenCodeType.Method
    public ScriptBlockProperties dropsFrom(String table) {
        ResourceLocation id = ResourceLocation.parse(table);
        ResourceLocation own = definitionId().withPrefix("blocks/");
        if (id.equals(own)) {
            throw new IllegalArgumentException("Loot table cannot reference itself: " + id);
        }

        resourceOptions = resourceOptions.drops("table", id.toString());
        return this;
    }

    /**
     * Each getter and setter pair from here exposes one field as a script property; the setters
     * store the value as given, with no range check.
     */
    @ZenCodeType.Getter("hardness")
    public float getHardness() {
        return hardness;
    }

    @ZenCodeType.Setter("hardness")
    public void setHardness(float hardness) {
        this.hardness = hardness;
    }

    @ZenCodeType.Getter("blastResistance")
    public float getBlastResistance() {
        return blastResistance;
    }

    @ZenCodeType.Setter("blastResistance")
    public void setBlastResistance(float blastResistance) {
        this.blastResistance = blastResistance;
    }

    @ZenCodeType.Getter("friction")
    public float getFriction() {
        return friction;
    }

    @ZenCodeType.Setter("friction")
    public void setFriction(float friction) {
        this.friction = friction;
    }

    @ZenCodeType.Getter("speedFactor")
    public float getSpeedFactor() {
        return speedFactor;
    }

    @ZenCodeType.Setter("speedFactor")
    public void setSpeedFactor(float speedFactor) {
        this.speedFactor = speedFactor;
    }

    @ZenCodeType.Getter("jumpFactor")
    public float getJumpFactor() {
        return jumpFactor;
    }

    @ZenCodeType.Setter("jumpFactor")
    public void setJumpFactor(float jumpFactor) {
        this.jumpFactor = jumpFactor;
    }

    @ZenCodeType.Getter("lightLevel")
    public int getLightLevel() {
        return lightLevel;
    }

    @ZenCodeType.Setter("lightLevel")
    public void setLightLevel(int lightLevel) {
        this.lightLevel = lightLevel;
    }

    @ZenCodeType.Getter("requiresCorrectTool")
    public boolean getRequiresCorrectTool() {
        return requiresCorrectTool;
    }

    @ZenCodeType.Setter("requiresCorrectTool")
    public void setRequiresCorrectTool(boolean requiresCorrectTool) {
        this.requiresCorrectTool = requiresCorrectTool;
    }

    @ZenCodeType.Getter("collision")
    public boolean getCollision() {
        return collision;
    }

    @ZenCodeType.Setter("collision")
    public void setCollision(boolean collision) {
        this.collision = collision;
    }

    @ZenCodeType.Getter("occlusion")
    public boolean getOcclusion() {
        return occlusion;
    }

    @ZenCodeType.Setter("occlusion")
    public void setOcclusion(boolean occlusion) {
        this.occlusion = occlusion;
    }

    @ZenCodeType.Getter("randomTicks")
    public boolean getRandomTicks() {
        return randomTicks;
    }

    @ZenCodeType.Setter("randomTicks")
    public void setRandomTicks(boolean randomTicks) {
        this.randomTicks = randomTicks;
    }

    @ZenCodeType.Getter("replaceable")
    public boolean getReplaceable() {
        return replaceable;
    }

    @ZenCodeType.Setter("replaceable")
    public void setReplaceable(boolean replaceable) {
        this.replaceable = replaceable;
    }

    @ZenCodeType.Getter("sound")
    public String getSound() {
        return sound;
    }

    @ZenCodeType.Setter("sound")
    public void setSound(String sound) {
        this.sound = sound;
    }

    @ZenCodeType.Getter("mapColor")
    public String getMapColor() {
        return mapColor;
    }

    @ZenCodeType.Setter("mapColor")
    public void setMapColor(String mapColor) {
        this.mapColor = mapColor;
    }

    @ZenCodeType.Getter("hasItem")
    public boolean getHasItem() {
        return hasItem;
    }

    @ZenCodeType.Setter("hasItem")
    public void setHasItem(boolean hasItem) {
        this.hasItem = hasItem;
    }

    /**
     * Factory the concrete subclass builds with; validateBlock compares it against BLOCK_FACTORY.
     */
    abstract ResourceLocation factoryId();

    @ZenCodeType.Getter("redstoneInput")
    public boolean getRedstoneInput() {
        return redstoneInput;
    }

    @ZenCodeType.Setter("redstoneInput")
    public void setRedstoneInput(boolean redstoneInput) {
        // Every redstone setter raises the flag, even when it stores false. After that,
        // factoryData writes a redstone object and validateBlock applies its redstone checks.
        redstone = true;
        this.redstoneInput = redstoneInput;
    }

    @ZenCodeType.Getter("redstoneOutput")
    public boolean getRedstoneOutput() {
        return redstoneOutput;
    }

    @ZenCodeType.Setter("redstoneOutput")
    public void setRedstoneOutput(boolean redstoneOutput) {
        redstone = true;
        this.redstoneOutput = redstoneOutput;
    }

    @ZenCodeType.Getter("strongPower")
    public boolean getStrongPower() {
        return strongPower;
    }

    @ZenCodeType.Setter("strongPower")
    public void setStrongPower(boolean strongPower) {
        redstone = true;
        this.strongPower = strongPower;
    }

    @ZenCodeType.Getter("directional")
    public boolean getDirectional() {
        return directional;
    }

    @ZenCodeType.Setter("directional")
    public void setDirectional(boolean directional) {
        redstone = true;
        this.directional = directional;
    }

    @ZenCodeType.Getter("redstoneDelay")
    public int getRedstoneDelay() {
        return redstoneDelay;
    }

    @ZenCodeType.Setter("redstoneDelay")
    public void setRedstoneDelay(int redstoneDelay) {
        redstone = true;
        this.redstoneDelay = redstoneDelay;
    }

    @ZenCodeType.Getter("comparator")
    public String getComparator() {
        return comparator;
    }

    @ZenCodeType.Setter("comparator")
    public void setComparator(String comparator) {
        redstone = true;
        this.comparator = comparator;
    }

    @ZenCodeType.Getter("outputFaces")
    public String[] getOutputFaces() {
        // A null set reads as ["all"]; otherwise the method returns a fresh array in insertion
        // order, so editing that array leaves the set unchanged.
        return outputFaces == null ? new String[] {"all"} : outputFaces.toArray(String[]::new);
    }

    @ZenCodeType.Method
    public ScriptBlockProperties addOutputFaces(String... faces) {
        // Replaces the field with a new copy built by add, which throws on "all".
        outputFaces = add(outputFaces, faces);
        return this;
    }

    @ZenCodeType.Method
    public ScriptBlockProperties removeOutputFaces(String... faces) {
        // Replaces the field with the result of remove, which on a null set starts from the full
        // list of six faces.
        outputFaces = remove(outputFaces, faces);
        return this;
    }

    @ZenCodeType.Getter("inputFaces")
    public String[] getInputFaces() {
        return inputFaces == null ? new String[] {"all"} : inputFaces.toArray(String[]::new);
    }

    @ZenCodeType.Method
    public ScriptBlockProperties addInputFaces(String... faces) {
        inputFaces = add(inputFaces, faces);
        return this;
    }

    @ZenCodeType.Method
    public ScriptBlockProperties removeInputFaces(String... faces) {
        inputFaces = remove(inputFaces, faces);
        return this;
    }

    @ZenCodeType.Method
    public ScriptBlockProperties onRedstoneChanged(ScriptRedstoneHandler handler) {
        // Also turns on redstone input, which raises the redstone flag, so validateBlock will then
        // require the block factory.
        hook(MaterialEventTypes.REDSTONE_CHANGED, handler, (h, change) -> h.handle(new ScriptRedstoneContext(change)));
        setRedstoneInput(true);
        return this;
    }

    @ZenCodeType.Method
    public ScriptBlockProperties onRightClick(ScriptClickHandler handler) {
        hook(MaterialEventTypes.BLOCK_RIGHT_CLICK, handler, (h, click) -> {
            // consume() is called on the use before the script handler runs, whatever the handler
            // then does.
            click.use().consume();
            h.handle(new ScriptClickContext(click));
        });
        return this;
    }

    @ZenCodeType.Method
    public ScriptBlockProperties onBroken(ScriptBreakHandler handler) {
        hook(MaterialEventTypes.BLOCK_BROKEN, handler, (h, broken) -> h.handle(new ScriptBreakContext(broken)));
        return this;
    }

    @ZenCodeType.Method
    public ScriptBlockProperties onPlaced(ScriptBlockEventHandler handler) {
        hook(MaterialEventTypes.BLOCK_PLACED, handler, (h, action) -> h.handle(new ScriptBlockEventContext(action)));
        return this;
    }

    @ZenCodeType.Method
    public ScriptBlockProperties onSteppedOn(ScriptBlockEventHandler handler) {
        classHooks = true;
        hook(MaterialEventTypes.BLOCK_STEPPED_ON, handler, (h, action) -> h.handle(new ScriptBlockEventContext(action)));
        return this;
    }

    @ZenCodeType.Method
    public ScriptBlockProperties onRandomTick(ScriptBlockEventHandler handler) {
        classHooks = true;
        // Also switches on random ticks, so the block has ticks to deliver to the handler.
        setRandomTicks(true);
        hook(MaterialEventTypes.BLOCK_RANDOM_TICK, handler, (h, action) -> h.handle(new ScriptBlockEventContext(action)));
        return this;
    }

    /**
     * Copies only the classHooks flag; every other field of the target is left as it is.
     */
    void copyClassHooksTo(ScriptBlockProperties target) {
        target.classHooks = classHooks;
    }

    void validateBlock() {
        // Dropping itself needs an item form, so a block without an item cannot use the "self"
        // loot mode.
        if (!hasItem && resourceOptions.loot().equals("self")) {
            throw new IllegalArgumentException("dropsSelf requires a corresponding item");
        }

        if (classHooks && !factoryId().equals(BLOCK_FACTORY)) {
            throw new IllegalArgumentException("onSteppedOn and onRandomTick need a block built by " + BLOCK_FACTORY + ", whose class fires them, not " + factoryId() + "; NeoForge has no event for them");
        }

        // Without redstone settings, only the two checks above apply.
        if (!redstone) {
            return;
        }

        if (!factoryId().equals(BLOCK_FACTORY)) {
            throw new IllegalArgumentException("Redstone settings need a block built by " + BLOCK_FACTORY + ", not " + factoryId());
        }

        // Builds a MaterialPart from the rebuilt factoryData() and passes it to
        // RedstoneBlock.Settings.of. The result is not kept; any exception that method throws
        // while reading the settings surfaces here.
        RedstoneBlock.Settings.of(new MaterialPart(definitionId(), MaterialPart.Kind.BLOCK, Optional.empty(), PartMetadata.EMPTY, factoryId(), factoryData()));
    }

    @Override
    FactoryData factoryData() {
        // With redstone off, the parent's data is returned unchanged. Otherwise the "redstone" key
        // of the parent's JSON object is replaced with one rebuilt from the fields, and
        // getAsJsonObject throws if that JSON root is not an object.
        FactoryData data = super.factoryData();
        if (!redstone) {
            return data;
        }

        JsonObject json = data.json().getAsJsonObject();
        JsonObject settings = new JsonObject();
        if (redstoneInput) {
            settings.addProperty("input", true);
        }

        if (redstoneOutput) {
            settings.addProperty("output", "state");
        } else if (constantOutput != null) {
            settings.addProperty("output", constantOutput);
        }

        if (strongPower) {
            settings.addProperty("strong", true);
        }

        if (directional) {
            settings.addProperty("facing", true);
        }

        // The delay is written only with input on and a positive value; a delay of 0, or input
        // off, writes no key.
        if (redstoneInput && redstoneDelay > 0) {
            settings.addProperty("delay", redstoneDelay);
        }

        // "12" is written as the number 12; non-digit text such as "x" is written as the string
        // "x".
        if (comparator.matches("\\d+")) {
            settings.addProperty("comparator", Integer.parseInt(comparator));
        } else if (!comparator.isEmpty()) {
            settings.addProperty("comparator", comparator);
        }

        if (outputFaces != null) {
            settings.add("faces", array(outputFaces));
        }

        // Input faces are written only while redstone input is on; otherwise a stored set is
        // dropped from the output.
        if (inputFaces != null && redstoneInput) {
            settings.add("inputs", array(inputFaces));
        }

        json.add("redstone", settings);

        return new FactoryData(json);
    }

    /**
     * Copies the current set, or starts empty when it is null, and appends the faces in order.
     * "all" is rejected because it can only clear faces; other names are not checked.
     */
    private static Set<String> add(Set<String> current, String[] faces) {
        LinkedHashSet<String> result = current == null ? new LinkedHashSet<>() : new LinkedHashSet<>(current);
        for (String face : faces) {
            if (face.equals("all")) {
                throw new IllegalArgumentException("\"all\" can only remove faces");
            }

            result.add(face);
        }

        return result;
    }

    private Set<String> remove(Set<String> current, String[] faces) {
        // With no faces set yet, start from every face (relative ones when the block is directional)
        LinkedHashSet<String> result = current == null
                ? new LinkedHashSet<>(directional ? List.of("up", "down", "front", "back", "left", "right") : List.of("up", "down", "north", "south", "east", "west"))
                : new LinkedHashSet<>(current);

        // Example: a non-directional block with no faces, passed "north", leaves up, down, south,
        // east, west; passing "all" at any point clears everything gathered so far.
        for (String face : faces) {
            if (face.equals("all")) {
                result.clear();
            } else {
                result.remove(face);
            }
        }

        return result;
    }

    /**
     * Returns null when the key is absent, so callers can tell "not set" apart from an empty list.
     */
    private static Set<String> faces(JsonObject redstone, String key) {
        if (!redstone.has(key)) {
            return null;
        }

        LinkedHashSet<String> faces = new LinkedHashSet<>();
        redstone.getAsJsonArray(key).forEach(face -> faces.add(face.getAsString()));
        return faces;
    }

    /**
     * Copies the faces into a JSON array in the set's iteration order.
     */
    private static JsonArray array(Set<String> faces) {
        JsonArray array = new JsonArray();
        faces.forEach(array::add);
        return array;
    }

    /**
     * Builds a new BlockTemplate from the base's name, parent and type and from the current
     * fields, tags and events; base.item() is kept only when hasItem is true.
     */
    BlockTemplate template() {
        return new BlockTemplate(base.name(), base.parent(), base.type(), new MMDBlock.Properties(hardness, blastResistance, friction, speedFactor, jumpFactor, lightLevel, requiresCorrectTool, collision, occlusion, randomTicks, replaceable, sound, mapColor), tags(), events(), hasItem, hasItem ? base.item() : Optional.empty());
    }
}
