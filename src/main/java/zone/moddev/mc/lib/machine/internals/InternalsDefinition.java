package zone.moddev.mc.lib.machine.internals;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;

import zone.moddev.mc.lib.machine.stat.StatDefinition;

/**
 * A machine's static internals: the optional item that opens them, the swap rule, the sockets in key order — slot
 * indices run through the sockets in that order — and the stats, keyed by id.
 */
public record InternalsDefinition(Optional<ItemMatch> openWith, SwapRule swap, SortedMap<String, SocketDefinition> sockets, Map<String, StatDefinition> stats) {
    /**
     * Decoding copies the sockets into a TreeMap so they come back in key order. Encoding copies
     * them back into a plain map.
     */
    public static final Codec<InternalsDefinition> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(
                    ItemMatch.CODEC.optionalFieldOf("open_with").forGetter(InternalsDefinition::openWith),
                    SwapRule.CODEC.optionalFieldOf("swap", SwapRule.WHEN_IDLE).forGetter(InternalsDefinition::swap),
                    Codec.unboundedMap(Codec.STRING, SocketDefinition.CODEC)
                            .<SortedMap<String, SocketDefinition>>xmap(TreeMap::new, Map::copyOf)
                            .optionalFieldOf("sockets", Collections.emptySortedMap())
                            .forGetter(InternalsDefinition::sockets),
                    Codec.unboundedMap(Codec.STRING, StatDefinition.CODEC)
                            .optionalFieldOf("stats", Map.of())
                            .forGetter(InternalsDefinition::stats)
            )
            .apply(instance, InternalsDefinition::new));

    public InternalsDefinition {
        // The copy keeps the given map's ordering and cuts the record off from later changes to
        // the caller's map.
        sockets = Collections.unmodifiableSortedMap(new TreeMap<>(sockets));
        stats = Map.copyOf(stats);
    }

    public int slotCount() {
        int count = 0;
        // Example: socket "a" with count 2 and "b" with count 3 give 5 slots, indices 0 to 4.
        for (SocketDefinition socket : sockets.values()) count += socket.count();
        return count;
    }

    /**
     * The slot indices belonging to {@code socket}; throws if the socket does not exist.
     */
    public List<Integer> slots(String socket) {
        // With the same sockets, slots("b") returns [2, 3, 4]. A socket with count 0 returns an
        // empty list.
        int first = 0;
        for (Map.Entry<String, SocketDefinition> entry : sockets.entrySet()) {
            if (entry.getKey().equals(socket)) {
                ArrayList<Integer> slots = new ArrayList<>();
                for (int i = 0; i < entry.getValue().count(); i++) slots.add(first + i);
                return List.copyOf(slots);
            }
            first += entry.getValue().count();
        }
        throw new IllegalArgumentException("Machine has no socket " + socket);
    }

    /**
     * The socket owning {@code slot}; throws if the slot does not exist.
     */
    public String socketAt(int slot) {
        int first = 0;
        // A negative slot skips the loop and throws. With "a"=2 and "b"=3, slot 2 maps to "b" and
        // slot 5 throws.
        if (slot >= 0) {
            for (Map.Entry<String, SocketDefinition> entry : sockets.entrySet()) {
                first += entry.getValue().count();
                if (slot < first) return entry.getKey();
            }
        }
        throw new IllegalArgumentException("Machine has no socket slot " + slot);
    }
}
