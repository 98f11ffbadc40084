// Stand-in for Minecraft's net.minecraft.network.chat.ComponentSerialization: only the members MMDLib calls, written from its callers.
package net.minecraft.network.chat;

import com.google.gson.JsonParseException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Codecs for components, in the JSON text format (a string, a list, or an object). */
public final class ComponentSerialization {
    private static final int MAX_LENGTH = 262144;
    public static final Codec<Component> CODEC = Codec.PASSTHROUGH.comapFlatMap(
            ComponentSerialization::read,
            component -> new Dynamic<>(JsonOps.INSTANCE, Component.Serializer.serialize(component)));
    /**
     * Sends the JSON text as a string of at most 262144 characters, unlike Minecraft, which sends
     * components as NBT through its registry-aware codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buffer, component) -> buffer.writeUtf(Component.Serializer.serialize(component).toString(), MAX_LENGTH),
            buffer -> Component.Serializer.fromJson(buffer.readUtf(MAX_LENGTH), buffer.registryAccess()));

    private ComponentSerialization() {
    }

    private static DataResult<Component> read(Dynamic<?> input) {
        try {
            return DataResult.success(Component.Serializer.deserialize(input.convert(JsonOps.INSTANCE).getValue()));
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException invalid) {
            return DataResult.error(() -> "Invalid component: " + invalid.getMessage());
        }
    }
}
