package zone.moddev.mc.lib.machine.recipe;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import zone.moddev.mc.lib.machine.ingredient.MachineIngredient;

/**
 * A machine recipe: <b>named input groups</b> (each a list of ingredients) and <b>named output
 * groups</b> (each a list of products), run for a fixed {@link #time time} in ticks.
 * <p>
 * Groups and their entries keep their insertion order; the maps and lists are copied into
 * unmodifiable ones on construction.
 *
 * @param inputs  named input groups; at least one ingredient overall
 * @param outputs named output groups
 * @param time    the run length in ticks, at least {@code 1}
 */
public record MachineRecipe(Map<String, List<MachineIngredient>> inputs,
                            Map<String, List<MachineProduct>> outputs,
                            int time) {

    /**
     * Reads the recipe: {@code inputs} is required (an object of group name → ingredient list),
     * {@code outputs} is an optional same-shaped object defaulting to empty, and {@code time} is the
     * run length in ticks.
     */
    public static final MapCodec<MachineRecipe> CODEC = RecordCodecBuilder.<MachineRecipe>mapCodec(instance -> instance.group(
        Codec.unboundedMap(Codec.STRING, MachineIngredient.CODEC.listOf()).fieldOf("inputs").forGetter(MachineRecipe::inputs),
        Codec.unboundedMap(Codec.STRING, MachineProduct.CODEC.listOf()).optionalFieldOf("outputs", Map.of()).forGetter(MachineRecipe::outputs),
        Codec.intRange(1, Integer.MAX_VALUE).fieldOf("time").forGetter(MachineRecipe::time)
    ).apply(instance, MachineRecipe::new)).validate(recipe -> recipe.inputs.values().stream().allMatch(List::isEmpty)
        ? DataResult.error(() -> "A machine recipe needs at least one input")
        : DataResult.success(recipe));

    /**
     * Writes and reads a recipe (maps as key/value lists, then the tick length).
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MachineRecipe> STREAM_CODEC = StreamCodec.composite(
        groups(MachineIngredient.STREAM_CODEC), MachineRecipe::inputs,
        groups(MachineProduct.STREAM_CODEC), MachineRecipe::outputs,
        ByteBufCodecs.VAR_INT, MachineRecipe::time,
        MachineRecipe::new
    );

    /**
     * Every path (codec, stream codec, builder) goes through this, so the stored maps are always
     * unmodifiable and keep insertion order. A null group list or null entry makes List.copyOf
     * throw.
     */
    public MachineRecipe {
        inputs = copy(inputs);
        outputs = copy(outputs);
    }

    private static <T> StreamCodec<RegistryFriendlyByteBuf, Map<String, List<T>>> groups(
        StreamCodec<RegistryFriendlyByteBuf, T> entry
    ) {
        // A LinkedHashMap keeps the order of groups as sent, so group order survives the network
        // round trip.
        return ByteBufCodecs.map(LinkedHashMap::new, ByteBufCodecs.STRING_UTF8, entry.apply(ByteBufCodecs.list()));
    }

    /**
     * An unmodifiable view over a private LinkedHashMap is used instead of Map.copyOf, whose
     * iteration order is unspecified. The order of groups must be kept.
     */
    private static <T> Map<String, List<T>> copy(Map<String, List<T>> map) {
        var copy = new LinkedHashMap<String, List<T>>();
        map.forEach((key, list) -> copy.put(key, List.copyOf(list)));
        return Collections.unmodifiableMap(copy);
    }
}
