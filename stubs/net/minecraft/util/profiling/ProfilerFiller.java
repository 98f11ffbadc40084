// Stand-in for Minecraft's net.minecraft.util.profiling.ProfilerFiller: only the members MMDLib calls, written from its callers.
package net.minecraft.util.profiling;

/** Receives named timing sections; profiling is not recorded by the stand-ins. */
public interface ProfilerFiller {
}
