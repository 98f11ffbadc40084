// Stand-in for Minecraft's net.minecraft.world.ticks.LevelTicks: only the members MMDLib calls, written from its callers.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/** Ticks scheduled for (position, type), due at a game time. */
public class LevelTicks<T> {
    private record Scheduled<T>(BlockPos pos, T type, long triggerTick) {}

    private final List<Scheduled<T>> scheduled = new ArrayList<>();

    public boolean hasScheduledTick(BlockPos pos, T type) {
        return scheduled.stream().anyMatch(tick -> tick.pos().equals(pos) && tick.type() == type);
    }

    /** Adds a tick unless the same one is already pending, as the game does. */
    public void schedule(BlockPos pos, T type, long triggerTick) {
        if (!hasScheduledTick(pos, type)) scheduled.add(new Scheduled<>(pos.immutable(), type, triggerTick));
    }

    /** Removes and returns the ticks due by the given game time, in the order they were scheduled. */
    public List<BlockPos> takeDue(T type, long gameTime) {
        List<BlockPos> due = new ArrayList<>();
        scheduled.removeIf(tick -> tick.type() == type && tick.triggerTick() <= gameTime && due.add(tick.pos()));
        return due;
    }

    /** The types of the ticks due by the given game time. */
    public List<T> dueTypes(long gameTime) {
        return scheduled.stream().filter(tick -> tick.triggerTick() <= gameTime).map(Scheduled::type).distinct().toList();
    }
}
