/*
 * Turns item and block definitions into Minecraft property builders. item() maps stack size,
 * durability, fire resistance and a crafting remainder that must already be registered. block()
 * copies physical settings from the block definition, and material runtime settings override sound
 * and map color except for fluid blocks. Sound names go through SoundTypes and map color names are
 * looked up reflectively. Any missing entry fails at once with IllegalArgumentException rather
 * than falling back to a default.
 */
package zone.moddev.mc.lib.common.runtime;

import java.util.Locale;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

import zone.moddev.mc.lib.common.types.MMDBlock;
import zone.moddev.mc.lib.common.types.MMDItem;
import zone.moddev.mc.lib.common.types.MaterialRuntimeSettings;

public final class RuntimeProperties {
    private RuntimeProperties() {}

    public static Item.Properties item(MMDItem item) {
        var properties = new Item.Properties().stacksTo(item.maxStackSize());
        // Durability is set only for positive values, so zero or a negative value leaves the item
        // undamageable.
        if (item.maxDamage() > 0) {
            properties.durability(item.maxDamage());
        }
        if (item.fireResistant()) {
            properties.fireResistant();
        }
        if (item.containerItem() != null) {
            // Checked first so that an unregistered container id fails here, with the id in the
            // message, instead of resolving to some other entry.
            if (!BuiltInRegistries.ITEM.containsKey(item.containerItem())) {
                throw new IllegalArgumentException("Missing container: " + item.containerItem());
            }
            properties.craftRemainder(BuiltInRegistries.ITEM.get(item.containerItem()));
        }
        return properties;
    }

    public static BlockBehaviour.Properties block(
            MMDBlock block,
            MaterialRuntimeSettings runtime,
            boolean fluid
    ) {
        var props = block.properties();
        // Fluid blocks always use the definition's own sound and map color, while other blocks
        // prefer the runtime override when one is present. The light level ignores the state, so
        // every state of the block gives the same light.
        var properties = BlockBehaviour.Properties.of()
                .strength(props.hardness(), props.blastResistance())
                .friction(props.friction())
                .speedFactor(props.speedFactor())
                .jumpFactor(props.jumpFactor())
                .lightLevel(state -> props.lightLevel())
                .sound(SoundTypes.resolve(fluid ? props.sound() : runtime.blockSound().orElse(props.sound())))
                .mapColor(named(
                        MapColor.class,
                        fluid ? props.mapColor() : runtime.mapColor().orElse(props.mapColor())
                ));
        if (props.requiresCorrectTool()) {
            properties.requiresCorrectToolForDrops();
        }
        if (!props.collision()) {
            properties.noCollission();
        }
        if (!props.occlusion()) {
            properties.noOcclusion();
        }
        if (props.randomTicks()) {
            properties.randomTicks();
        }
        if (props.replaceable()) {
            properties.replaceable();
        }
        return properties;
    }

    private static <T> T named(Class<T> type, String name) {
        try {
            // Upper-cases the name with the root locale and reads the public static field, so
            // "stone" maps to MapColor.STONE. A missing field, or a field of another type, becomes
            // IllegalArgumentException with the cause kept.
            return type.cast(type.getField(name.toUpperCase(Locale.ROOT)).get(null));
        } catch (ReflectiveOperationException | ClassCastException exception) {
            throw new IllegalArgumentException("Unknown " + type.getSimpleName() + ": " + name, exception);
        }
    }

    public static <T> T required(Registry<T> registry, ResourceLocation id) {
        // This is the same fail-fast check used for the container item, usable with any registry.
        if (!registry.containsKey(id)) {
            throw new IllegalArgumentException("Missing registry entry: " + id);
        }
        return registry.get(id);
    }
}
