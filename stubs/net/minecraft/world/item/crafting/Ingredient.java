// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient: only the members MMDLib calls, written from its callers.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.crafting.ICustomIngredient;

/** Matches stacks by item, against listed items and item tags, or by a NeoForge custom ingredient's own rule. */
public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(Stream.empty());

    private static final Codec<Value> VALUE_CODEC = Codec.either(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").codec().xmap(item -> (Value) new ItemValue(new ItemStack(item)),
                    value -> ((ItemValue) value).item().getItem()),
            TagKey.codec(Registries.ITEM).fieldOf("tag").codec().xmap(tag -> (Value) new TagValue(tag), value -> ((TagValue) value).tag())
    ).xmap(either -> either.map(value -> value, value -> value),
            value -> value instanceof TagValue ? Either.right(value) : Either.left(value));

    /**
     * A custom ingredient is written out as a plain list of its current items, so it comes back as
     * an item list without its rule; NeoForge instead encodes custom ingredients under their own
     * type.
     */
    public static final Codec<Ingredient> CODEC = Codec.either(VALUE_CODEC.listOf(), VALUE_CODEC).xmap(
            either -> either.map(list -> new Ingredient(list.stream()), value -> new Ingredient(Stream.of(value))),
            ingredient -> ingredient.customIngredient != null
                    ? Either.left(Arrays.stream(ingredient.getItems()).<Value>map(ItemValue::new).toList())
                    : ingredient.values.length == 1 ? Either.right(ingredient.values[0]) : Either.left(List.of(ingredient.values)));

    public static final Codec<Ingredient> CODEC_NONEMPTY = CODEC.validate(ingredient -> ingredient.isEmpty()
            ? DataResult.error(() -> "Item array cannot be empty, at least one item must be defined")
            : DataResult.success(ingredient));

    /**
     * Custom ingredients are sent as their item list here too, whereas NeoForge's network codec
     * keeps their type.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = StreamCodec.of(
            (buffer, ingredient) -> {
                ItemStack[] items = ingredient.getItems();
                buffer.writeVarInt(items.length);
                for (ItemStack stack : items) ItemStack.STREAM_CODEC.encode(buffer, stack);
            },
            buffer -> {
                int size = buffer.readVarInt();
                List<Value> values = new ArrayList<>(size);
                for (int i = 0; i < size; i++) values.add(new ItemValue(ItemStack.STREAM_CODEC.decode(buffer)));
                return new Ingredient(values.stream());
            });

    private final Value[] values;
    private final ICustomIngredient customIngredient;
    private ItemStack[] itemStacks;

    private Ingredient(Stream<? extends Value> values) {
        this.values = values.toArray(Value[]::new);
        this.customIngredient = null;
    }

    // NeoForge: wraps an ingredient with its own matching rule.
    public Ingredient(ICustomIngredient customIngredient) {
        this.values = new Value[0];
        this.customIngredient = customIngredient;
    }

    public static Ingredient of(ItemLike... items) {
        return of(Arrays.stream(items).map(ItemStack::new));
    }

    public static Ingredient of(ItemStack... stacks) {
        return of(Arrays.stream(stacks));
    }

    public static Ingredient of(Stream<ItemStack> stacks) {
        return new Ingredient(stacks.filter(stack -> !stack.isEmpty()).map(ItemValue::new));
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(Stream.of(new TagValue(tag)));
    }

    public ItemStack[] getItems() {
        if (itemStacks == null) {
            itemStacks = customIngredient != null ? customIngredient.getItems().toArray(ItemStack[]::new) : Arrays.stream(values).flatMap(value -> value.getItems().stream()).distinct().toArray(ItemStack[]::new);
        }
        return itemStacks;
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (customIngredient != null) return customIngredient.test(stack);
        if (isEmpty()) return stack.isEmpty();
        for (ItemStack candidate : getItems()) {
            if (candidate.is(stack.getItem())) return true;
        }
        return false;
    }

    /** True when this ingredient lists nothing (it then only accepts empty stacks). */
    public boolean isEmpty() {
        return customIngredient == null && values.length == 0;
    }

    /** True when no item currently satisfies this ingredient, e.g. an unbound tag. */
    public boolean hasNoItems() {
        return getItems().length == 0;
    }

    /** True when matching only compares items, so {@link #getItems()} describes it fully. */
    public boolean isSimple() {
        // Any custom ingredient counts as not simple here; NeoForge also asks the custom
        // ingredient's own isSimple.
        return customIngredient == null;
    }

    public interface Value {
        List<ItemStack> getItems();
    }

    public record ItemValue(ItemStack item) implements Value {
        @Override
        public List<ItemStack> getItems() {
            return List.of(item);
        }
    }

    public record TagValue(TagKey<Item> tag) implements Value {
        @Override
        public List<ItemStack> getItems() {
            List<ItemStack> items = new ArrayList<>();
            for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) items.add(new ItemStack(holder.value()));
            return items;
        }
    }
}
