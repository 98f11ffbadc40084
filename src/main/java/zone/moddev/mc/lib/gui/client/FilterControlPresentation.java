/*
 * Lets a filter control behavior draw itself from a render context.
 */
package zone.moddev.mc.lib.gui.client;

interface FilterControlPresentation {
    void render(ElementRenderers.Context context);
}
