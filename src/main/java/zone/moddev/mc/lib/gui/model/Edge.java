package zone.moddev.mc.lib.gui.model;

/** Horizontal edge. */
public enum Edge {
    LEFT, RIGHT
}
