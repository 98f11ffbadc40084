package zone.moddev.mc.lib.gui.layout;

/** Immutable integer rectangle in screen pixels; edges are half-open. */
public record Rect(int x, int y, int width, int height) {
    public int right() { return x + width; }

    public int bottom() { return y + height; }

    public Rect offset(int dx, int dy) { return new Rect(x + dx, y + dy, width, height); }

    public boolean contains(double px, double py) { return px >= x && px < right() && py >= y && py < bottom(); }
}
