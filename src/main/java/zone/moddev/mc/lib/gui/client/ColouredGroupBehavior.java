/*
 * Gives coloured groups their group colour for descendants and their highlight handling:
 * decoration requests are ignored, emphasis redraws the group's own outline in highlighted form,
 * and any other kind is drawn by the request itself.
 */
package zone.moddev.mc.lib.gui.client;

import net.minecraft.client.gui.GuiGraphics;

import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.containers.ColouredGroupElement;

public class ColouredGroupBehavior extends DefaultElementBehavior implements HighlightPresentation, GroupColourProvider {
    private final ColouredGroupElement group;

    public ColouredGroupBehavior(final ColouredGroupElement group, final ElementAccess access) {
        super(access);
        this.group = group;
    }

    @Override
    public int groupColour() {
        return group.colour();
    }

    @Override
    public void highlight(final GuiGraphics graphics, final Rect bounds, final ElementHighlight request) {
        if (request.kind() == ElementHighlight.Kind.DECORATION) {
            return;
        }
        if (request.kind() == ElementHighlight.Kind.EMPHASIS) {
            ColouredGroupRenderer.draw(group, graphics, bounds, true);
        } else {
            request.render(graphics, bounds);
        }
    }
}
