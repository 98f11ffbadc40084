/*
 * Names three popout severities: info, warning and error.
 */
package zone.moddev.mc.lib.gui.model;

public enum PopoutKind { INFO, WARNING, ERROR }
