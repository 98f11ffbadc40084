// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext: only the members MMDLib calls, written from its callers.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {};

    static CollisionContext empty() { return EMPTY; }
}
