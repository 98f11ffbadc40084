/*
 * Names two layout orientations, vertical and horizontal.
 */
package zone.moddev.mc.lib.gui.model;

public enum Orientation { VERTICAL, HORIZONTAL }
