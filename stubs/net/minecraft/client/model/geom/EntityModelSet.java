// Stand-in for Minecraft's net.minecraft.client.model.geom.EntityModelSet: only the members MMDLib calls, written from its callers.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
