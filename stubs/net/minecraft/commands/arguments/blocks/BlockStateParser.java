// Stand-in for Minecraft's net.minecraft.commands.arguments.blocks.BlockStateParser: only the members MMDLib calls, written from its callers.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/** Reads "namespace:block[property=value,...]" into a block state. */
public final class BlockStateParser {
    private BlockStateParser() {
    }

    /**
     * allowNbt is ignored in this stub, and the result's nbt is always null. Minecraft instead
     * reads a following {...} tag into the result when allowNbt is true.
     */
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, StringReader reader, boolean allowNbt)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        ResourceLocation id = ResourceLocation.tryParse(text);
        if (id == null) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid block ID '" + text + "'");
        }
        Block block = blocks.get(ResourceKey.create(Registries.BLOCK, id)).orElseThrow(() -> {
            reader.setCursor(start);
            return new CommandSyntaxException("Unknown block type '" + id + "'");
        }).value();
        BlockState state = block.defaultBlockState();
        Map<Property<?>, Comparable<?>> properties = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            skipWhitespace(reader);
            while (reader.canRead() && reader.peek() != ']') {
                String name = readToken(reader);
                Property<?> property = block.getStateDefinition().getProperties().stream()
                        .filter(candidate -> candidate.getName().equals(name)).findFirst()
                        .orElseThrow(() -> new CommandSyntaxException("Block " + id + " does not have property '" + name + "'"));
                if (properties.containsKey(property))
                    throw new CommandSyntaxException("Property '" + name + "' can only be set once for block " + id);
                skipWhitespace(reader);
                if (!reader.canRead() || reader.read() != '=')
                    throw new CommandSyntaxException("Expected value for property '" + name + "' on block " + id);
                skipWhitespace(reader);
                String value = readToken(reader);
                state = set(state, property, value, properties, id);
                skipWhitespace(reader);
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    skipWhitespace(reader);
                } else if (!reader.canRead() || reader.peek() != ']') {
                    throw new CommandSyntaxException("Expected end of properties");
                }
            }
            if (!reader.canRead()) throw new CommandSyntaxException("Expected end of properties");
            reader.skip();
        }
        return new BlockResult(state, properties, null);
    }

    private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> property, String value,
                                                            Map<Property<?>, Comparable<?>> properties, ResourceLocation id)
            throws CommandSyntaxException {
        for (T candidate : property.getPossibleValues()) {
            if (property.getName(candidate).equals(value)) {
                properties.put(property, candidate);
                return state.setValue(property, candidate);
            }
        }
        throw new CommandSyntaxException("Block " + id + " does not accept '" + value + "' for " + property.getName() + " property");
    }

    private static String readToken(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    private static void skipWhitespace(StringReader reader) {
        while (reader.canRead() && Character.isWhitespace(reader.peek())) reader.skip();
    }

    private static boolean isIdChar(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-' || c == '+';
    }

    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties, @Nullable CompoundTag nbt) {
    }
}
