/*
 * Describes one textured quad placed on a relative face of a block, with a rectangular region
 * given in 0..16 face pixels measured from the top-left, and an optional vertical strip of
 * animation frames. The compact constructor validates the region and the frame index. `model`
 * resolves the face against a north-facing block, maps the region onto that face's plane 0.01
 * outside the unit cube, and returns block model JSON with a single element and a single face. The
 * UV selects the current frame's strip, and emissive overlays turn shading off.
 */
package zone.moddev.mc.lib.machine.presentation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.api.capabilities.RelativeFace;

/**
 * An optionally animated quad floating just off one relative face.
 */
public record FaceOverlay(RelativeFace face, ResourceLocation texture, double x, double y, double width,
                          double height, int frame, int frames, boolean emissive) {
    /**
     * The region must be finite, have positive size and lie inside the 16 by 16 face. There must
     * be 1 to 32 frames, with a frame index from 0 to frames-1.
     */
    public FaceOverlay {
        if (face == null || texture == null || !Double.isFinite(x) || !Double.isFinite(y)
                || !Double.isFinite(width) || !Double.isFinite(height) || x < 0 || y < 0
                || width <= 0 || height <= 0 || x + width > 16 || y + height > 16) {
            throw new IllegalArgumentException("Overlay region must fit within a 16 by 16 face");
        }
        if (frames < 1 || frames > 32 || frame < 0 || frame >= frames) {
            throw new IllegalArgumentException("Overlay requires 1 to 32 frames and a valid frame index");
        }
    }

    /**
     * Builds a block model with a single quad 0.01 off the face, showing the selected animation frame.
     */
    public JsonObject model() {
        // Resolve the relative face against a north-facing block.
        var direction = face.toWorld(Direction.NORTH);
        double left = x;
        double right = x + width;
        // Face y is measured down from the top, but model y grows upward, so the edges are
        // flipped. For example, y 2 with height 4 gives top 14 and bottom 10.
        double top = 16 - y;
        double bottom = top - height;
        double[] from;
        double[] to;
        switch (direction) {
            case NORTH -> {
                // The north and east faces mirror the horizontal axis. For example, x 0 and width
                // 4 on the north face span model x 12 to 16.
                from = new double[]{16 - right, bottom, -0.01};
                to = new double[]{16 - left, top, -0.01};
            }
            case SOUTH -> {
                from = new double[]{left, bottom, 16.01};
                to = new double[]{right, top, 16.01};
            }
            case WEST -> {
                // The west face uses the region's x directly as z, at a depth of -0.01.
                from = new double[]{-0.01, bottom, left};
                to = new double[]{-0.01, top, right};
            }
            case EAST -> {
                from = new double[]{16.01, bottom, 16 - right};
                to = new double[]{16.01, top, 16 - left};
            }
            case UP -> {
                // The top face maps face y directly onto z, and the bottom face mirrors it, so y 0
                // with height 4 spans z 12 to 16 on the bottom.
                from = new double[]{left, 16.01, y};
                to = new double[]{right, 16.01, y + height};
            }
            case DOWN -> {
                from = new double[]{left, -0.01, 16 - y - height};
                to = new double[]{right, -0.01, 16 - y};
            }
            default -> throw new IllegalStateException();
        }
        var model = new JsonObject();
        // The cutout render type keeps the texture's transparent pixels see-through.
        model.addProperty("render_type", "minecraft:cutout");
        var textures = new JsonObject();
        textures.addProperty("overlay", texture.toString());
        textures.addProperty("particle", texture.toString());
        model.add("textures", textures);
        var element = new JsonObject();
        element.add("from", array(from));
        element.add("to", array(to));
        // Emissive overlays are drawn unshaded.
        element.addProperty("shade", !emissive);
        var surface = new JsonObject();
        surface.addProperty("texture", "#overlay");
        // The frames are stacked vertically, so frame f of n spans v from 16f/n to 16(f+1)/n. For
        // example, frame 1 of 4 spans 4 to 8.
        surface.add("uv", array(0, 16.0 * frame / frames, 16, 16.0 * (frame + 1) / frames));
        var faces = new JsonObject();
        // Only the face that points outward in the resolved direction is emitted, named by its
        // lowercase direction name.
        faces.add(direction.getName(), surface);
        element.add("faces", faces);
        var elements = new JsonArray();
        elements.add(element);
        model.add("elements", elements);
        return model;
    }

    private static JsonArray array(double... values) {
        var result = new JsonArray();
        for (double value : values) result.add(value);
        return result;
    }
}
