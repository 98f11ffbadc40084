/*
 * Matches ingredient amounts to slots like a flow: each claim adds a part with its own per-slot
 * amounts, and each search either takes free room or shifts other parts' claims to slots they also
 * accept. held stays fixed while free shrinks, so claimed(slot) is their difference.
 */
package zone.moddev.mc.lib.machine.recipe;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

/**
 * Assigns ingredient amounts to input slots, moving earlier claims to other slots when a
 * later ingredient needs their room.
 */
public final class InputClaims {
    private final long[] held;
    private final long[] free;
    /**
     * Per part, in claim order: the slots it accepts and how much it holds in each.
     */
    private final List<boolean[]> accepts = new ArrayList<>();
    private final List<long[]> claims = new ArrayList<>();

    public InputClaims(long[] rooms) {
        held = rooms.clone();
        free = rooms.clone();
    }

    /** Claims up to {@code amount} from the accepted slots and returns what is still missing. */
    public long claim(long amount, IntPredicate accepted) {
        var matches = new boolean[held.length];
        // Empty slots never match, whatever the predicate says.
        for (int slot = 0; slot < held.length; ++slot) matches[slot] = held[slot] > 0 && accepted.test(slot);
        accepts.add(matches);
        claims.add(new long[held.length]);
        int part = claims.size() - 1;
        long missing = amount;
        while (missing > 0) {
            // Each search gets a fresh visited set; the loop stops when a search adds nothing.
            long found = find(part, missing, new boolean[held.length]);
            if (found == 0) break;
            missing -= found;
        }
        return missing;
    }

    public long claimed(int slot) {
        return held[slot] - free[slot];
    }

    public long claimed(int part, int slot) {
        return claims.get(part)[slot];
    }

    private long find(int part, long amount, boolean[] visited) {
        for (int slot = 0; slot < held.length; ++slot) {
            if (!accepts.get(part)[slot] || visited[slot]) continue;
            // Marking the slot before recursing keeps a chain from returning to it, so each search
            // ends. E.g. with slots of 1 each and part 0 holding slot 0 while accepting both, a
            // part 1 that accepts only slot 0 moves part 0 to slot 1 and takes slot 0.
            visited[slot] = true;
            long room = Math.min(free[slot], amount);
            free[slot] -= room;
            long found = room;
            for (int owner = 0; owner < claims.size() && found < amount; ++owner) {
                long owned = claims.get(owner)[slot];
                if (owner == part || owned == 0) continue;
                long transfer = find(owner, Math.min(amount - found, owned), visited);
                claims.get(owner)[slot] -= transfer;
                found += transfer;
            }
            if (found > 0) {
                claims.get(part)[slot] += found;
                return found;
            }
        }
        return 0;
    }
}
