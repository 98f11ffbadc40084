/*
 * Stores per-key compound tags in one root compound inside an item's custom data component, with
 * typed single-value access through codecs.
 */
package zone.moddev.mc.lib.machine.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class PortableData {
    private static final String ROOT = "mmdlib:processors";

    private PortableData() {
    }

    /**
     * Returns a copy, so edits to it do not reach the item until write is called.
     */
    public static CompoundTag read(ItemStack item, String key) {
        return item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getCompound(ROOT).getCompound(key).copy();
    }

    public static <T> T read(ItemStack item, String key, String variable,
                             Codec<T> codec, T fallback) {
        CompoundTag data = read(item, key);
        // The fallback is used both when the variable is missing and when its data fails to parse.
        return data.contains(variable)
                ? codec.parse(NbtOps.INSTANCE, data.get(variable)).result().orElse(fallback)
                : fallback;
    }

    public static void write(ItemStack item, String key, CompoundTag data) {
        // The component's tag is copied and then replaced whole; only this key's entry changes,
        // and other data under the root is kept.
        CompoundTag root = item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag machines = root.getCompound(ROOT);
        machines.put(key, data.copy());
        root.put(ROOT, machines);
        item.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    public static <T> void write(ItemStack item, String key, String variable,
                                 Codec<T> codec, T value) {
        CompoundTag data = read(item, key);
        // getOrThrow throws when encoding fails, before the item is written.
        data.put(variable, codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow());
        write(item, key, data);
    }
}
