// Stand-in for Mojang's libraries's com.mojang.blaze3d.vertex.VertexConsumer: only the members MMDLib calls, written from its callers.
package com.mojang.blaze3d.vertex;

/** Receives vertices; there is no GL context, so nothing is drawn. */
public interface VertexConsumer {
}
