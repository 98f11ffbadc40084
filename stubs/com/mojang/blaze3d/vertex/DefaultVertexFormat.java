// Stand-in for Mojang's libraries's com.mojang.blaze3d.vertex.DefaultVertexFormat: only the members MMDLib calls, written from its callers.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /** Position, colour, texture uv, lightmap uv, normal: 8 ints, the layout of a baked quad vertex. */
    public static final VertexFormat BLOCK = new VertexFormat("block");
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat("position_color_normal");
}
