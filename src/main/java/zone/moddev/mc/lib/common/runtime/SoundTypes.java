/*
 * Resolves sound-set names to SoundType objects. A name without a colon refers to a vanilla
 * SoundType constant. A namespaced name refers to a definition supplied by install, which is built
 * once from a vanilla base with optional per-event, volume and pitch overrides and then cached.
 * Custom names resolve only after install has supplied their definitions, and each later install
 * rebuilds sets on their next lookup.
 */
package zone.moddev.mc.lib.common.runtime;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.SoundType;
import net.neoforged.neoforge.common.util.DeferredSoundType;

import zone.moddev.mc.lib.common.types.SoundTypeDefinition;

public final class SoundTypes {
    /**
     * An immutable snapshot that install replaces wholesale; it is volatile so that readers on
     * other threads see the new map.
     */
    private static volatile Map<ResourceLocation, SoundTypeDefinition> declared = Map.of();
    private static final Map<ResourceLocation, SoundType> resolved = new ConcurrentHashMap<>();

    private SoundTypes() {}

    public static void install(Map<ResourceLocation, SoundTypeDefinition> definitions) {
        declared = Map.copyOf(definitions);
        // Dropping the cached sets forces them to be rebuilt from the new definitions.
        resolved.clear();
    }

    public static Map<ResourceLocation, SoundTypeDefinition> declared() {
        return declared;
    }

    public static boolean exists(String name) {
        return name.indexOf(':') < 0 ? vanilla(name).isPresent() : declared.containsKey(ResourceLocation.tryParse(name));
    }

    public static SoundType resolve(String name) {
        if (name.indexOf(':') < 0) {
            return vanilla(name)
                    .orElseThrow(() -> new IllegalArgumentException("Unknown sound set: " + name));
        }
        var id = ResourceLocation.parse(name);
        // If create throws, nothing is cached, so a later call tries the lookup again.
        return resolved.computeIfAbsent(id, SoundTypes::create);
    }

    private static SoundType create(ResourceLocation id) {
        var definition = declared.get(id);
        if (definition == null) {
            throw new IllegalArgumentException("Unknown sound set: " + id);
        }
        var base = vanilla(definition.base())
                .orElseThrow(() -> new IllegalArgumentException(
                        "Sound set " + id + ": unknown base sound set '" + definition.base() + "'"
                ));
        // Each event falls back to the base set's event when the definition leaves it out. For
        // example, a set with base "stone" and only a step override keeps stone's break, place,
        // hit and fall sounds.
        var breakSound = event(id, definition.breakSound(), base.getBreakSound());
        var step = event(id, definition.step(), base.getStepSound());
        var place = event(id, definition.place(), base.getPlaceSound());
        var hit = event(id, definition.hit(), base.getHitSound());
        var fall = event(id, definition.fall(), base.getFallSound());
        // Events are resolved now and the suppliers just return them, so an unregistered event
        // fails at the first resolve rather than when the sound plays.
        return new DeferredSoundType(
                definition.volume().orElse(base.getVolume()),
                definition.pitch().orElse(base.getPitch()),
                () -> breakSound,
                () -> step,
                () -> place,
                () -> hit,
                () -> fall
        );
    }

    private static SoundEvent event(
            ResourceLocation set,
            Optional<ResourceLocation> id,
            SoundEvent fallback
    ) {
        if (id.isEmpty()) {
            return fallback;
        }
        if (!BuiltInRegistries.SOUND_EVENT.containsKey(id.get())) {
            throw new IllegalArgumentException(
                    "Sound set " + set + " names an unregistered sound event: " + id.get()
            );
        }
        return BuiltInRegistries.SOUND_EVENT.get(id.get());
    }

    private static Optional<SoundType> vanilla(String name) {
        try {
            var field = SoundType.class.getField(name.toUpperCase(Locale.ROOT));
            // A public field that is not a SoundType counts as unknown, just like a missing field.
            return field.get(null) instanceof SoundType type ? Optional.of(type) : Optional.empty();
        } catch (ReflectiveOperationException exception) {
            return Optional.empty();
        }
    }
}
