/*
 * Decodes a socket: how many parts it holds, an optional item match for what it accepts, and
 * whether it may stay empty.
 */
package zone.moddev.mc.lib.machine.internals;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

public record SocketDefinition(int count, Optional<ItemMatch> accepts, boolean optional) {
    public static final Codec<SocketDefinition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(1, 64).optionalFieldOf("count", 1).forGetter(SocketDefinition::count),
            ItemMatch.CODEC.optionalFieldOf("accepts").forGetter(SocketDefinition::accepts),
            Codec.BOOL.optionalFieldOf("optional", false).forGetter(SocketDefinition::optional))
            .apply(instance, SocketDefinition::new));
}
