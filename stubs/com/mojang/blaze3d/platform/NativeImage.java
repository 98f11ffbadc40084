// Stand-in for Mojang's libraries's com.mojang.blaze3d.platform.NativeImage: only the members MMDLib calls, written from its callers.
package com.mojang.blaze3d.platform;

/** An image held as a plain array of packed pixels (ABGR, as the real RGBA accessors return). */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean calloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        return pixels[index(x, y)];
    }

    private int index(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        return x + y * width;
    }

    /**
     * Does nothing here, unlike the real image, which frees its native memory on close.
     */
    @Override
    public void close() {
    }
}
