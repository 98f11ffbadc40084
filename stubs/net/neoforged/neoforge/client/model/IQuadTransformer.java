// Stand-in for NeoForge's net.neoforged.neoforge.client.model.IQuadTransformer: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.client.model;

/**
 * Transforms baked quads. The constants give the block vertex layout, in ints per vertex: position (3 floats),
 * colour (packed ABGR), texture uv (2 floats), lightmap uv (packed), normal (packed).
 */
public interface IQuadTransformer {
    int STRIDE = 8;
    int POSITION = 0;
    int COLOR = 3;
    int UV0 = 4;
    int UV2 = 6;
}
