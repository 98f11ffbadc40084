// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelBaker: only the members MMDLib calls, written from its callers.
package net.minecraft.client.resources.model;

/** Bakes models referenced during a bake; the stand-in's block models reference none. */
public interface ModelBaker {
}
