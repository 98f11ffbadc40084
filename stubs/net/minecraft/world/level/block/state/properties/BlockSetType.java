// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockSetType: only the members MMDLib calls, written from its callers.
package net.minecraft.world.level.block.state.properties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public record BlockSetType(String name, boolean canOpenByHand) {
    private static final Map<String, BlockSetType> TYPES = new ConcurrentHashMap<>();

    public static final BlockSetType IRON = register(new BlockSetType("iron", false));
    public static final BlockSetType COPPER = register(new BlockSetType("copper", true));
    public static final BlockSetType GOLD = register(new BlockSetType("gold", false));
    public static final BlockSetType STONE = register(new BlockSetType("stone", true));
    public static final BlockSetType OAK = register(new BlockSetType("oak", true));

    public static BlockSetType register(BlockSetType type) {
        TYPES.put(type.name(), type);
        return type;
    }

    /**
     * ConcurrentHashMap gives no fixed order, whereas Minecraft streams the types in registration
     * order.
     */
    public static Stream<BlockSetType> values() { return TYPES.values().stream(); }
}
