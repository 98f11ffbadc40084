// Stand-in for Mojang's libraries's com.mojang.blaze3d.vertex.VertexFormat: only the members MMDLib calls, written from its callers.
package com.mojang.blaze3d.vertex;

/** The layout of a vertex, by name. */
public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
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
