/*
 * Cuts one baked quad into smaller quads, one for each mask region that overlaps the quad's
 * texture rectangle, and remaps each vertex's position, color, light and UV. The quad's UVs are
 * first read back as sprite-relative offsets. They must form an axis-aligned rectangle with its
 * four vertices on distinct corners, or IllegalArgumentException is thrown. Every new vertex is a
 * bilinear blend of the four original corners. Emissive regions get full light and lose shading
 * and ambient occlusion.
 */
package zone.moddev.mc.lib.machine.neoforge.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.neoforged.neoforge.client.model.IQuadTransformer;

import zone.moddev.mc.lib.machine.presentation.EmissiveMask;

/** Splits one baked face into quads for the regions of an emissive mask. */
final class MaskedFaceGeometry {
    private MaskedFaceGeometry() {}

    static List<BakedQuad> apply(BakedQuad quad, TextureAtlasSprite texture, EmissiveMask mask) {
        int stride = IQuadTransformer.STRIDE;
        int uv = IQuadTransformer.UV0;
        int[] source = quad.getVertices();
        float[] u = new float[4];
        float[] v = new float[4];
        // The min/max bounds of the four UV offsets form the rectangle that the region bounds are
        // clipped to.
        float u0 = Float.POSITIVE_INFINITY;
        float v0 = Float.POSITIVE_INFINITY;
        float u1 = Float.NEGATIVE_INFINITY;
        float v1 = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < 4; i++) {
            u[i] = quad.getSprite().getUOffset(Float.intBitsToFloat(source[i * stride + uv]));
            v[i] = quad.getSprite().getVOffset(Float.intBitsToFloat(source[i * stride + uv + 1]));
            u0 = Math.min(u0, u[i]);
            u1 = Math.max(u1, u[i]);
            v0 = Math.min(v0, v[i]);
            v1 = Math.max(v1, v[i]);
        }
        // A zero-width or zero-height rectangle would divide by zero when s and t are computed
        // below.
        if (u1 - u0 < 1.0E-6F || v1 - v0 < 1.0E-6F) {
            throw new IllegalArgumentException("Emissive masks require non-degenerate rectangular UVs");
        }

        // In a corner index, bit 0 means the right edge (u1) and bit 1 means the bottom edge (v1).
        // corners maps corner to vertex and vertexCorners maps vertex to corner, so new quads keep
        // the source vertex order and winding.
        int[] corners = {-1, -1, -1, -1}; // 0 u0/v0, 1 u1/v0, 2 u0/v1, 3 u1/v1
        int[] vertexCorners = new int[4];
        for (int i = 0; i < 4; i++) {
            boolean right = Math.abs(u[i] - u1) < 1.0E-5F;
            boolean bottom = Math.abs(v[i] - v1) < 1.0E-5F;
            // Each vertex must lie on u0 or u1 and on v0 or v1, within 1e-5; rotated or skewed UV
            // layouts are rejected.
            if ((!right && Math.abs(u[i] - u0) >= 1.0E-5F) || (!bottom && Math.abs(v[i] - v0) >= 1.0E-5F)) {
                throw new IllegalArgumentException("Emissive masks require rectangular UVs");
            }
            int corner = (right ? 1 : 0) + (bottom ? 2 : 0);
            if (corners[corner] != -1) {
                throw new IllegalArgumentException("Duplicate emissive-mask UV corner");
            }
            corners[corner] = i;
            vertexCorners[i] = corner;
        }

        ArrayList<BakedQuad> result = new ArrayList<>();
        for (EmissiveMask.Region region : mask.regions()) {
            // Region bounds are taken as fractions of the mask size and clipped to the rectangle.
            // For example, mask width 16 with x0 = 4 and x1 = 12 gives 0.25 to 0.75. A region left
            // with no area is skipped.
            float left = Math.max(u0, region.x0() / (float) mask.width());
            float right = Math.min(u1, region.x1() / (float) mask.width());
            float top = Math.max(v0, region.y0() / (float) mask.height());
            float bottom = Math.min(v1, region.y1() / (float) mask.height());
            if (left >= right || top >= bottom) continue;

            // Cloning keeps every field that is not rewritten below, such as normals, from the
            // source vertex.
            int[] vertices = source.clone();
            for (int i = 0; i < 4; i++) {
                int offset = i * stride;
                float nextU = (vertexCorners[i] & 1) == 0 ? left : right;
                float nextV = (vertexCorners[i] & 2) == 0 ? top : bottom;
                // s and t place the new corner within the source rectangle. For example, u0 = 0,
                // u1 = 1 and nextU = 0.25 give s = 0.25. The four weights always sum to 1.
                float s = (nextU - u0) / (u1 - u0);
                float t = (nextV - v0) / (v1 - v0);
                float[] weights = {(1 - s) * (1 - t), s * (1 - t), (1 - s) * t, s * t};
                for (int axis = 0; axis < 3; axis++) {
                    float coordinate = 0;
                    for (int corner = 0; corner < 4; corner++) {
                        coordinate += Float.intBitsToFloat(source[corners[corner] * stride
                                + IQuadTransformer.POSITION + axis]) * weights[corner];
                    }
                    vertices[offset + IQuadTransformer.POSITION + axis] = Float.floatToRawIntBits(coordinate);
                }
                vertices[offset + IQuadTransformer.COLOR] = interpolatePacked(
                        source, corners, weights, IQuadTransformer.COLOR, 8);
                // Emissive regions get the packed full-bright light value; other regions blend the
                // source light per 16-bit half.
                vertices[offset + IQuadTransformer.UV2] = region.emissive()
                        ? 0x00F000F0
                        : interpolatePacked(source, corners, weights, IQuadTransformer.UV2, 16);
                vertices[offset + uv] = Float.floatToRawIntBits(texture.getU(nextU));
                vertices[offset + uv + 1] = Float.floatToRawIntBits(texture.getV(nextV));
            }
            // Tint index and direction are kept from the source quad, but the sprite becomes the
            // given texture, whose getU and getV produced the new UVs.
            result.add(new BakedQuad(vertices, quad.getTintIndex(), quad.getDirection(), texture,
                    !region.emissive() && quad.isShade(),
                    !region.emissive() && quad.hasAmbientOcclusion()));
        }
        return List.copyOf(result);
    }

    /**
     * Splits a packed int into channels of the given bit width, blends each channel across the
     * corners with the weights, rounds, and repacks. Width 8 handles four color bytes and width 16
     * handles two light halves. For example, weights {0.5, 0.5, 0, 0} over channel values 0 and
     * 255 give 127.5, which rounds to 128.
     */
    private static int interpolatePacked(
            int[] vertices, int[] corners, float[] weights, int field, int bits) {
        int result = 0;
        int mask = (1 << bits) - 1;
        for (int shift = 0; shift < 32; shift += bits) {
            float value = 0;
            for (int corner = 0; corner < 4; corner++) {
                value += ((vertices[corners[corner] * IQuadTransformer.STRIDE + field] >>> shift) & mask)
                        * weights[corner];
            }
            result |= (Math.round(value) & mask) << shift;
        }
        return result;
    }
}
