/*
 * Names two slot sizes: normal and large.
 */
package zone.moddev.mc.lib.gui.model;

public enum SlotSize { NORMAL, LARGE }
