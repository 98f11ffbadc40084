// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlags: only the members MMDLib (and the stand-ins) use.
package net.minecraft.world.flag;

import net.minecraft.resources.ResourceLocation;

public final class FeatureFlags {
    public static final ResourceLocation VANILLA = ResourceLocation.withDefaultNamespace("vanilla");
    public static final FeatureFlagSet DEFAULT_FLAGS = FeatureFlagSet.of(VANILLA);

    private FeatureFlags() {
    }
}
