// Stand-in for Mojang's libraries's com.mojang.blaze3d.vertex.VertexFormat: only the members MMDLib calls, written from its callers.
package com.mojang.blaze3d.vertex;

/** The layout of a vertex, by name and size in bytes. */
public class VertexFormat {
    private final String name;
    private final int vertexSize;

    public VertexFormat(String name, int vertexSize) {
        this.name = name;
        this.vertexSize = vertexSize;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        LINES,
        TRIANGLES,
        QUADS
    }
}
