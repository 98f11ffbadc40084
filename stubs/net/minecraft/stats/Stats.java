// Stand-in for Minecraft's net.minecraft.stats.Stats: only the members MMDLib calls, written from its callers.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

/** The ids of the game's custom statistics (counted per player). */
public final class Stats {
    /**
     * Unlike Minecraft, this stub does not register the id as a custom statistic.
     */
    public static final ResourceLocation INTERACT_WITH_ANVIL = ResourceLocation.withDefaultNamespace("interact_with_anvil");

    private Stats() {
    }
}
