/*
 * Matches item stacks against either an exact item id or an item tag, and reads and writes that
 * choice as one string where a leading "#" marks a tag.
 */
package zone.moddev.mc.lib.machine.internals;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * An item/tag match predicate.
 *
 * <p>A plain entry names an exact item ID; a {@code #}-prefixed entry names a {@link TagKey} and accepts anything
 * carrying it.
 */
public record ItemMatch(Either<TagKey<Item>, ResourceLocation> value) {
    public static final Codec<ItemMatch> CODEC = Codec.STRING.comapFlatMap(ItemMatch::read, ItemMatch::toString);

    public boolean test(ItemStack stack) {
        // Left holds a tag, checked with stack.is; right holds an id, compared with the stack's
        // registry key, and an empty stack never matches an id.
        return value.map(
                stack::is,
                id -> !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(id));
    }

    @Override
    public String toString() {
        return value.map(tag -> "#" + tag.location(), ResourceLocation::toString);
    }

    private static DataResult<ItemMatch> read(String text) {
        boolean tag = text.startsWith("#");
        String id = tag ? text.substring(1) : text;
        // A lone "#" strips to an empty id and fails here.
        if (id.isEmpty()) return DataResult.error(() -> "Empty item or tag ID: '" + text + "'");
        // Malformed ids come back as the DataResult error from ResourceLocation.read.
        return ResourceLocation.read(id)
                .map(location -> new ItemMatch(tag
                        ? Either.left(TagKey.create(Registries.ITEM, location))
                        : Either.right(location)));
    }
}
