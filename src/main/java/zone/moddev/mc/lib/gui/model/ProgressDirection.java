/*
 * Names four progress fill directions: right, left, up and down.
 */
package zone.moddev.mc.lib.gui.model;

public enum ProgressDirection { RIGHT, LEFT, UP, DOWN }
