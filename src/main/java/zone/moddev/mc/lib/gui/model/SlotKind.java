/*
 * Names three slot kinds: normal, upgrade and ghost.
 */
package zone.moddev.mc.lib.gui.model;

public enum SlotKind { NORMAL, UPGRADE, GHOST }
