/*
 * Lets scripts define block sound sets, either from scratch or by editing one declared in a data
 * file, and register the result. A set names a vanilla base set plus optional per-action sound
 * overrides and optional volume and pitch. Overrides are stored as nullable ids, so scripts use an
 * empty string both to read "no override" and to clear one. Volume and pitch use 0 for "unset".
 * Calling build converts these sentinels into Optionals on a SoundTypeDefinition and passes it to
 * ScriptDefinitions.add.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.openzen.zencode.java.ZenCodeType;

import zone.moddev.mc.lib.common.runtime.SoundTypes;
import zone.moddev.mc.lib.common.types.SoundTypeDefinition;

/** Creates `mmdlib:sound_type` definitions from scripts. */
@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/sounds/SoundTypeBuilder")
@ZenCodeType.Name("mods.mmdlib.SoundTypeBuilder")
public final class ScriptSoundTypeBuilder {
    private final ResourceLocation id;
    /**
     * New sets fall back to the vanilla "stone" set until a script picks another base.
     */
    private String base = "stone";
    /**
     * Each override is null when the base set's sound is used for that action; build wraps each
     * one with Optional.ofNullable.
     */
    private ResourceLocation breakSound;
    private ResourceLocation step;
    private ResourceLocation place;
    private ResourceLocation hit;
    private ResourceLocation fall;
    /**
     * Volume and pitch use 0 as "unset", matching what build omits.
     */
    private float volume;
    private float pitch;

    @ZenCodeType.Constructor
    public ScriptSoundTypeBuilder(final String name) {
        this.id = ScriptDefinitionProperties.mmdlibId(name, "sound set");
        // As in the sound builder, file-declared ids must go through edit so their existing values
        // are kept.
        if (ScriptDefinitions.soundTypeFiles().containsKey(this.id)) {
            throw new IllegalArgumentException("Sound set " + this.id + " is declared in a file; use "
                    + "SoundTypeBuilder.edit(\"" + this.id + "\") to change it");
        }
    }

    private ScriptSoundTypeBuilder(final ResourceLocation id, final SoundTypeDefinition from) {
        this.id = id;
        // Every override, volume and pitch is copied from the file, with absent values turned back
        // into the null or 0 sentinels this builder uses.
        this.base = from.base();
        this.breakSound = from.breakSound().orElse(null);
        this.step = from.step().orElse(null);
        this.place = from.place().orElse(null);
        this.hit = from.hit().orElse(null);
        this.fall = from.fall().orElse(null);
        this.volume = from.volume().orElse(0f);
        this.pitch = from.pitch().orElse(0f);
    }

    /**
     * Starts a builder from the file-declared `mmdlib:sound_type` with this id.
     *
     * @throws IllegalArgumentException if no file declares `id`
     */
    @ZenCodeType.Method
    public static ScriptSoundTypeBuilder edit(final String id) {
        final ResourceLocation location = ResourceLocation.parse(id);
        final SoundTypeDefinition file = ScriptDefinitions.soundTypeFiles().get(location);
        if (file == null) {
            throw new IllegalArgumentException("No mmdlib/sound_type file declares " + id);
        }
        return new ScriptSoundTypeBuilder(location, file);
    }

    /** True if a file declares an `mmdlib:sound_type` under `id`. */
    @ZenCodeType.Method
    public static boolean exists(final String id) {
        return ScriptDefinitions.soundTypeFiles().containsKey(ResourceLocation.parse(id));
    }

    /** Every file-declared `mmdlib:sound_type`, as sorted id strings. */
    @ZenCodeType.Method
    public static String[] declared() {
        // Only file-declared sets are listed, sorted as strings for a stable order.
        return ScriptDefinitions.soundTypeFiles().keySet().stream()
                .map(ResourceLocation::toString).sorted().toArray(String[]::new);
    }

    @ZenCodeType.Getter("name")
    public String getName() {
        return this.id.toString();
    }

    @ZenCodeType.Getter("base")
    public String getBase() {
        return this.base;
    }

    @ZenCodeType.Setter("base")
    public void setBase(final String value) {
        // A namespaced value such as "minecraft:metal" is rejected even if the path part names a
        // real set; only bare names that SoundTypes recognises pass.
        if (value.indexOf(':') >= 0 || !SoundTypes.exists(value)) {
            throw new IllegalArgumentException("base must be one of vanilla's sound sets, such as"
                    + " \"metal\"; got \"" + value + "\"");
        }
        this.base = value;
    }

    @ZenCodeType.Getter("breakSound")
    public String getBreakSound() {
        return text(this.breakSound);
    }

    @ZenCodeType.Setter("breakSound")
    public void setBreakSound(final String value) {
        // Passing "" clears the override, and any other value must parse as a resource location.
        this.breakSound = id(value);
    }

    @ZenCodeType.Getter("stepSound")
    public String getStepSound() {
        return text(this.step);
    }

    @ZenCodeType.Setter("stepSound")
    public void setStepSound(final String value) {
        this.step = id(value);
    }

    @ZenCodeType.Getter("placeSound")
    public String getPlaceSound() {
        return text(this.place);
    }

    @ZenCodeType.Setter("placeSound")
    public void setPlaceSound(final String value) {
        this.place = id(value);
    }

    @ZenCodeType.Getter("hitSound")
    public String getHitSound() {
        return text(this.hit);
    }

    @ZenCodeType.Setter("hitSound")
    public void setHitSound(final String value) {
        this.hit = id(value);
    }

    @ZenCodeType.Getter("fallSound")
    public String getFallSound() {
        return text(this.fall);
    }

    @ZenCodeType.Setter("fallSound")
    public void setFallSound(final String value) {
        this.fall = id(value);
    }

    @ZenCodeType.Getter("volume")
    public float getVolume() {
        return this.volume;
    }

    @ZenCodeType.Setter("volume")
    public void setVolume(final float value) {
        // Zero is accepted and later means "inherit from the base set".
        this.volume = nonNegative("volume", value);
    }

    @ZenCodeType.Getter("pitch")
    public float getPitch() {
        return this.pitch;
    }

    @ZenCodeType.Setter("pitch")
    public void setPitch(final float value) {
        this.pitch = nonNegative("pitch", value);
    }

    /** Registers this `mmdlib:sound_type`. */
    @ZenCodeType.Method
    public void build() {
        // Each null override becomes an empty Optional, and volume or pitch is kept only when
        // positive, e.g. volume 0 and pitch 1.2 give Optional.empty() and Optional.of(1.2f).
        ScriptDefinitions.add(this.id, new SoundTypeDefinition(this.base,
                Optional.ofNullable(this.breakSound), Optional.ofNullable(this.step),
                Optional.ofNullable(this.place), Optional.ofNullable(this.hit), Optional.ofNullable(this.fall),
                this.volume > 0 ? Optional.of(this.volume) : Optional.empty(),
                this.pitch > 0 ? Optional.of(this.pitch) : Optional.empty()));
    }

    /** Parses one optional `mod:id` sound override; empty clears it. */
    private static ResourceLocation id(final String value) {
        // The empty string is the only way to map back to null; blank text such as " " still goes
        // to the parser.
        return value.isEmpty() ? null : ResourceLocation.parse(value);
    }

    /** Renders one optional `mod:id` sound override; empty when nothing overrides. */
    private static String text(final ResourceLocation value) {
        // This is the inverse of id, so reading an override and writing it back gives the same
        // value.
        return value == null ? "" : value.toString();
    }

    /** Returns `value`, rejecting negatives. */
    private static float nonNegative(final String what, final float value) {
        // Only negatives are refused here; the caller decides what 0 means.
        if (value < 0) {
            throw new IllegalArgumentException(what + " must not be negative, got " + value);
        }
        return value;
    }

}
