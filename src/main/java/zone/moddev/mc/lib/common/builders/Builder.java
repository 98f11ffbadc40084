/*
 * Common contract for the immutable builders: T is the product that build() returns, and X is the
 * concrete builder type that each setter returns.
 */
package zone.moddev.mc.lib.common.builders;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public abstract class Builder<T, X> {

    protected Builder() {
    }

    public abstract T build();

    public abstract X setName(ResourceLocation name);

    public abstract X setName(String name);

    public abstract ResourceLocation getRegistryName();

    public abstract X setParent(ResourceLocation parent);

    public abstract X setEventMap(Map<String, ResourceLocation> events);
}
