/*
 * Script-side builder for one standalone fluid. The constructor resolves the id and module, then
 * copies the module template's type, flow and appearance records and its block and bucket flags
 * into fields. Each setter swaps one record for a rebuilt copy that differs in a single value.
 * build assembles a new FluidTemplate from those fields and registers it with ScriptDefinitions,
 * along with a display name when one is set. Construction calls ScriptDefinitions.catalog(), so a
 * builder can only be made while a definition load is running.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.openzen.zencode.java.ZenCodeType;

import zone.moddev.mc.lib.common.codecs.FluidTemplate;
import zone.moddev.mc.lib.common.types.MMDFluid;
import zone.moddev.mc.lib.common.types.MaterialRuntimeSettings;
import zone.moddev.mc.lib.common.types.StandaloneFluid;

/**
 * `mmdlib.FluidBuilder` - build a standalone fluid script-side and add it as
 * a `FluidTemplate` to the shared definitions.
 *
 * The named fluid module supplies the template with all property defaults;
 * the builder starts from that template and overrides individual fields.
 * A block or bucket is only carried over from the module while enabled.
 */
@ZenRegister(loaders = ScriptDefinitions.LOADER)
@Document("mods/MMDLib/fluids/FluidBuilder")
@ZenCodeType.Name("mods.mmdlib.FluidBuilder")
public final class ScriptFluidBuilder {
    /**
     * Id built by ScriptDefinitionProperties.mmdlibId from the script name and "fluid".
     */
    private final ResourceLocation id;
    private final ResourceLocation module;
    /**
     * Kept for the block, bucket and events, which this builder has no setters for.
     */
    private final FluidTemplate base;
    /**
     * These records are immutable, so each setter replaces the whole record.
     */
    private MMDFluid.TypeProperties type;
    private MMDFluid.FlowProperties flow;
    private MMDFluid.Appearance look;
    private boolean hasBlock;
    private boolean hasBucket;
    /**
     * Empty means build records no display name override.
     */
    private String displayName = "";

    @ZenCodeType.Constructor
    public ScriptFluidBuilder(String name) {
        // Uses the mmdlib:fluid module when the script names none.
        this(name, "mmdlib:fluid");
    }

    @ZenCodeType.Constructor
    public ScriptFluidBuilder(String name, String module) {
        id = ScriptDefinitionProperties.mmdlibId(name, "fluid");
        // ResourceLocation.parse throws on a malformed id string.
        this.module = ResourceLocation.parse(module);
        // Throws IllegalStateException outside a definition load, before any field is set.
        base = ScriptDefinitions.catalog().fluidModule(this.module).template();
        type = base.typeProperties();
        flow = base.flowProperties();
        look = base.appearance();
        hasBlock = base.hasBlock();
        hasBucket = base.hasBucket();
    }

    @ZenCodeType.Getter("name")
    public String getName() {
        return id.toString();
    }

    @ZenCodeType.Setter("density")
    public void setDensity(int value) {
        // Copies every field from the current record except density. Arguments must stay in
        // constructor order: density, viscosity, temperature, lightLevel, motionScale, canSwim,
        // canDrown, canExtinguish, supportsBoating, canHydrate.
        MMDFluid.TypeProperties t = type;
        type = new MMDFluid.TypeProperties(
                value,
                t.viscosity(),
                t.temperature(),
                t.lightLevel(),
                t.motionScale(),
                t.canSwim(),
                t.canDrown(),
                t.canExtinguish(),
                t.supportsBoating(),
                t.canHydrate());
    }

    @ZenCodeType.Setter("viscosity")
    public void setViscosity(int value) {
        // Viscosity is the second argument; the rest come from the current record.
        MMDFluid.TypeProperties t = type;
        type = new MMDFluid.TypeProperties(
                t.density(),
                value,
                t.temperature(),
                t.lightLevel(),
                t.motionScale(),
                t.canSwim(),
                t.canDrown(),
                t.canExtinguish(),
                t.supportsBoating(),
                t.canHydrate());
    }

    @ZenCodeType.Setter("temperature")
    public void setTemperature(int value) {
        // Temperature is the third argument; the rest come from the current record.
        MMDFluid.TypeProperties t = type;
        type = new MMDFluid.TypeProperties(
                t.density(),
                t.viscosity(),
                value,
                t.lightLevel(),
                t.motionScale(),
                t.canSwim(),
                t.canDrown(),
                t.canExtinguish(),
                t.supportsBoating(),
                t.canHydrate());
    }

    @ZenCodeType.Setter("lightLevel")
    public void setLightLevel(int value) {
        // Light level is the fourth argument.
        MMDFluid.TypeProperties t = type;
        type = new MMDFluid.TypeProperties(
                t.density(),
                t.viscosity(),
                t.temperature(),
                value,
                t.motionScale(),
                t.canSwim(),
                t.canDrown(),
                t.canExtinguish(),
                t.supportsBoating(),
                t.canHydrate());
    }

    @ZenCodeType.Setter("motionScale")
    public void setMotionScale(double value) {
        // Motion scale is the fifth argument and the only double in the record.
        MMDFluid.TypeProperties t = type;
        type = new MMDFluid.TypeProperties(
                t.density(),
                t.viscosity(),
                t.temperature(),
                t.lightLevel(),
                value,
                t.canSwim(),
                t.canDrown(),
                t.canExtinguish(),
                t.supportsBoating(),
                t.canHydrate());
    }

    @ZenCodeType.Setter("canSwim")
    public void setCanSwim(boolean value) {
        // The boolean setters from here to canHydrate each replace one flag, at positions six
        // through ten.
        MMDFluid.TypeProperties t = type;
        type = new MMDFluid.TypeProperties(
                t.density(),
                t.viscosity(),
                t.temperature(),
                t.lightLevel(),
                t.motionScale(),
                value,
                t.canDrown(),
                t.canExtinguish(),
                t.supportsBoating(),
                t.canHydrate());
    }

    @ZenCodeType.Setter("canDrown")
    public void setCanDrown(boolean value) {
        MMDFluid.TypeProperties t = type;
        type = new MMDFluid.TypeProperties(
                t.density(),
                t.viscosity(),
                t.temperature(),
                t.lightLevel(),
                t.motionScale(),
                t.canSwim(),
                value,
                t.canExtinguish(),
                t.supportsBoating(),
                t.canHydrate());
    }

    @ZenCodeType.Setter("canExtinguish")
    public void setCanExtinguish(boolean value) {
        MMDFluid.TypeProperties t = type;
        type = new MMDFluid.TypeProperties(
                t.density(),
                t.viscosity(),
                t.temperature(),
                t.lightLevel(),
                t.motionScale(),
                t.canSwim(),
                t.canDrown(),
                value,
                t.supportsBoating(),
                t.canHydrate());
    }

    @ZenCodeType.Setter("supportsBoating")
    public void setSupportsBoating(boolean value) {
        MMDFluid.TypeProperties t = type;
        type = new MMDFluid.TypeProperties(
                t.density(),
                t.viscosity(),
                t.temperature(),
                t.lightLevel(),
                t.motionScale(),
                t.canSwim(),
                t.canDrown(),
                t.canExtinguish(),
                value,
                t.canHydrate());
    }

    @ZenCodeType.Setter("canHydrate")
    public void setCanHydrate(boolean value) {
        MMDFluid.TypeProperties t = type;
        type = new MMDFluid.TypeProperties(
                t.density(),
                t.viscosity(),
                t.temperature(),
                t.lightLevel(),
                t.motionScale(),
                t.canSwim(),
                t.canDrown(),
                t.canExtinguish(),
                t.supportsBoating(),
                value);
    }

    @ZenCodeType.Setter("slopeFindDistance")
    public void setSlopeFindDistance(int value) {
        // FlowProperties order: slopeFindDistance, levelDecreasePerBlock, tickRate,
        // explosionResistance, canConvertToSource. Each flow setter replaces exactly one of these
        // positions.
        MMDFluid.FlowProperties f = flow;
        flow = new MMDFluid.FlowProperties(
                value,
                f.levelDecreasePerBlock(),
                f.tickRate(),
                f.explosionResistance(),
                f.canConvertToSource());
    }

    @ZenCodeType.Setter("levelDecreasePerBlock")
    public void setLevelDecreasePerBlock(int value) {
        MMDFluid.FlowProperties f = flow;
        flow = new MMDFluid.FlowProperties(
                f.slopeFindDistance(),
                value,
                f.tickRate(),
                f.explosionResistance(),
                f.canConvertToSource());
    }

    @ZenCodeType.Setter("tickRate")
    public void setTickRate(int value) {
        MMDFluid.FlowProperties f = flow;
        flow = new MMDFluid.FlowProperties(
                f.slopeFindDistance(),
                f.levelDecreasePerBlock(),
                value,
                f.explosionResistance(),
                f.canConvertToSource());
    }

    @ZenCodeType.Setter("explosionResistance")
    public void setExplosionResistance(float value) {
        MMDFluid.FlowProperties f = flow;
        flow = new MMDFluid.FlowProperties(
                f.slopeFindDistance(),
                f.levelDecreasePerBlock(),
                f.tickRate(),
                value,
                f.canConvertToSource());
    }

    @ZenCodeType.Setter("canConvertToSource")
    public void setCanConvertToSource(boolean value) {
        MMDFluid.FlowProperties f = flow;
        flow = new MMDFluid.FlowProperties(
                f.slopeFindDistance(),
                f.levelDecreasePerBlock(),
                f.tickRate(),
                f.explosionResistance(),
                value);
    }

    @ZenCodeType.Setter("still")
    public void setStill(String texture) {
        // Parses the texture id, which throws if malformed; flowing, overlay and tint are kept.
        look = new MMDFluid.Appearance(ResourceLocation.parse(texture), look.flowing(), look.overlay(), look.tint());
    }

    @ZenCodeType.Setter("flowing")
    public void setFlowing(String texture) {
        // Replaces only the flowing texture.
        look = new MMDFluid.Appearance(look.still(), ResourceLocation.parse(texture), look.overlay(), look.tint());
    }

    /** Empty clears the overlay. */
    @ZenCodeType.Setter("overlay")
    public void setOverlay(String texture) {
        // An empty string maps to Optional.empty(); any other value must parse as a resource
        // location.
        look = new MMDFluid.Appearance(
                look.still(),
                look.flowing(),
                texture.isEmpty() ? Optional.empty() : Optional.of(ResourceLocation.parse(texture)),
                look.tint());
    }

    @ZenCodeType.Setter("tint")
    public void setTint(int argb) {
        // Stores the packed ARGB int unchanged.
        look = new MMDFluid.Appearance(look.still(), look.flowing(), look.overlay(), argb);
    }

    @ZenCodeType.Setter("hasBlock")
    public void setHasBlock(boolean value) {
        // Stores the flag only; build decides whether the module's block is carried over.
        hasBlock = value;
    }

    @ZenCodeType.Setter("hasBucket")
    public void setHasBucket(boolean value) {
        hasBucket = value;
    }

    /** Empty keeps the generated display name. */
    @ZenCodeType.Setter("displayName")
    public void setDisplayName(String value) {
        displayName = value;
    }

    @ZenCodeType.Method
    public void build() {
        // The block and bucket come from the module only while their flag is on. Turning on a flag
        // the module left off takes base.block() or base.bucket(), which may be empty.
        FluidTemplate template = new FluidTemplate(
                Optional.empty(),
                Optional.empty(),
                type,
                flow,
                look,
                hasBlock,
                hasBlock ? base.block() : Optional.empty(),
                hasBucket,
                hasBucket ? base.bucket() : Optional.empty(),
                base.events());
        template.toBuilder();
        // Throws IllegalStateException if a fluid with this id was already added, so reusing a
        // fluid name in a script fails here.
        ScriptDefinitions.add(id, new StandaloneFluid(module, Optional.of(template), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), MaterialRuntimeSettings.DEFAULT));
        // Options go under kind "fluid" and are recorded only for a non-empty name.
        if (!displayName.isEmpty())
            ScriptDefinitions.resources("fluid", id, ScriptResourceOptions.DEFAULT.named(displayName));
    }
}
