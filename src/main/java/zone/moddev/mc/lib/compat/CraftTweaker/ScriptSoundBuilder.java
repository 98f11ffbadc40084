/*
 * Lets scripts define new sound event definitions or rework ones that data files already declare,
 * then register them. The public constructor refuses an id a file already declares and points to
 * edit, which seeds the builder from that file's definition. Range is held as a plain float where
 * 0 means no range, and build turns that into the SoundDefinition handed to ScriptDefinitions.add.
 * The static exists and declared calls only read the file-declared map and never see script-built
 * entries.
 */
package zone.moddev.mc.lib.compat.CraftTweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker_annotations.annotations.Document;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.openzen.zencode.java.ZenCodeType;

import zone.moddev.mc.lib.common.types.SoundDefinition;

/** Creates `mmdlib:sound` definitions from scripts. */
@ZenRegister(loaders = "mmdlib")
@Document("mods/MMDLib/sounds/SoundBuilder")
@ZenCodeType.Name("mods.mmdlib.SoundBuilder")
public final class ScriptSoundBuilder {
    /**
     * Fixed at construction, so one builder always targets exactly one sound event id.
     */
    private final ResourceLocation id;
    /**
     * Zero stands for "no range"; the field starts at 0 for new sounds and build maps 0 to an
     * absent range.
     */
    private float range;

    @ZenCodeType.Constructor
    public ScriptSoundBuilder(final String name) {
        this.id = ScriptDefinitionProperties.mmdlibId(name, "sound event");
        // A new-name builder must not shadow a file entry, because editing is meant to start from
        // the file's values.
        if (ScriptDefinitions.soundFiles().containsKey(this.id)) {
            throw new IllegalArgumentException("Sound event " + this.id + " is declared in a file; use "
                    + "SoundBuilder.edit(\"" + this.id + "\") to change it");
        }
    }

    private ScriptSoundBuilder(final ResourceLocation id, final SoundDefinition from) {
        this.id = id;
        // An absent range becomes 0, so an edited sound with no range rebuilds with no range
        // again.
        this.range = from.range().orElse(0f);
    }

    /**
     * Starts a builder from the file-declared `mmdlib:sound` with this id.
     *
     * @throws IllegalArgumentException if no file declares `id`
     */
    @ZenCodeType.Method
    public static ScriptSoundBuilder edit(final String id) {
        final ResourceLocation location = ResourceLocation.parse(id);
        final SoundDefinition file = ScriptDefinitions.soundFiles().get(location);
        if (file == null) {
            throw new IllegalArgumentException("No mmdlib/sound file declares " + id);
        }
        return new ScriptSoundBuilder(location, file);
    }

    /** True if a file declares an `mmdlib:sound` under `id`. */
    @ZenCodeType.Method
    public static boolean exists(final String id) {
        return ScriptDefinitions.soundFiles().containsKey(ResourceLocation.parse(id));
    }

    /** Every file-declared `mmdlib:sound`, as sorted id strings. */
    @ZenCodeType.Method
    public static String[] declared() {
        // Sorting gives scripts a stable listing regardless of the map's iteration order.
        return ScriptDefinitions.soundFiles().keySet().stream()
                .map(ResourceLocation::toString).sorted().toArray(String[]::new);
    }

    @ZenCodeType.Getter("name")
    public String getName() {
        return this.id.toString();
    }

    @ZenCodeType.Getter("range")
    public float getRange() {
        return this.range;
    }

    @ZenCodeType.Setter("range")
    public void setRange(final float value) {
        // Zero is allowed here and means "clear the range" at build time.
        if (value < 0) {
            throw new IllegalArgumentException("range must not be negative, got " + value);
        }
        this.range = value;
    }

    /** Registers this `mmdlib:sound`. */
    @ZenCodeType.Method
    public void build() {
        // Only a positive range is kept, e.g. 2.5 becomes Optional.of(2.5) while 0 becomes
        // Optional.empty().
        ScriptDefinitions.add(this.id, new SoundDefinition(this.range > 0 ? Optional.of(this.range) : Optional.empty()));
    }
}
