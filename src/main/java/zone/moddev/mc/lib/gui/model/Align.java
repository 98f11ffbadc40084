package zone.moddev.mc.lib.gui.model;

/** Alignment of content on the start edge, centre, or end edge. */
public enum Align {
    START, CENTER, END
}
