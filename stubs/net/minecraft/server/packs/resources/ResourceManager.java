// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: only the members MMDLib calls, written from its callers.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** The top resource for each file under the directory whose id passes the filter. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
}
