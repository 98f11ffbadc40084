/*
 * Renders the side configuration widget from the element's SideConfigPresentation capability, so
 * the group and modes shown match what clicks change. The header is a 20-pixel button sprite
 * carrying the target group's label, or a generic title. highlight outlines the element that the
 * selected group refers to.
 */
package zone.moddev.mc.lib.gui.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import zone.moddev.mc.lib.api.capabilities.RelativeFace;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.elements.SideConfigElement;

/**
 * Draws six colour-coded cube faces plus the selected group label.
 */
public final class SideConfigRenderer {
    private SideConfigRenderer() {
    }

    public static void draw(SideConfigElement element, ElementRenderers.Context c) {
        GuiGraphics g = c.graphics();
        Rect r = c.bounds();
        ElementRenderAccess access = c.access();
        // The capability lookup throws if the element has none, and the selection indexes
        // element.groups().
        int group = access.capability(element, SideConfigPresentation.class).orElseThrow().selection();
        ElementDrawing.sprite(g, "minecraft:widget/button", new Rect(r.x(), r.y(), r.width(), 20));
        Element target = access.find(element.groups().get(group)).orElseThrow();
        Component label = access.groupLabel(target).map(access::text).orElseGet(() -> Component.translatable("screen.mmdlib.side_config"));
        // The label is trimmed to the width minus 6 to keep a margin inside the button, and it is
        // drawn 6 pixels into the 20-pixel header.
        g.drawCenteredString(access.font(), access.font().plainSubstrByWidth(label.getString(), r.width() - 6), r.x() + r.width() / 2, r.y() + 6, 0xffffff);
        // There is one colour per mode index from 0 to 3. Out-of-range modes are clamped, so mode
        // 5 uses the last colour and -1 the first.
        int[] colours = {0x777777, 0x679fea, 0xef994e, 0xad6fea};
        for (int i = 0; i < 6; i++) {
            Rect face = element.face(r, i);
            if (!access.capability(element, SideConfigPresentation.class).orElseThrow().faceAvailable(group, i)) {
                FaceConfigRenderer.unavailable(g, face);
                continue;
            }
            ElementDrawing.tinted(g, "slot", face, colours[Math.clamp(access.capability(element, SideConfigPresentation.class).orElseThrow().sideMode(group, i), 0, 3)]);
            // The short face name is centred 10 pixels into the face rectangle.
            g.drawCenteredString(access.font(), Component.translatable("screen.mmdlib.face.short." + RelativeFace.values()[i].getSerializedName()), face.x() + 10, face.y() + 6, 0xffffff);
        }
    }

    /**
     * Nothing is drawn if the selected group's element is not found, whereas draw throws in that
     * case.
     */
    public static void highlight(SideConfigElement element, ElementRenderers.Context c) {
        c.access().find(element.groups().get(c.access().capability(element,
                SideConfigPresentation.class).orElseThrow().selection()))
                .ifPresent(target -> c.access().highlight(c.graphics(), target, ElementHighlight.selection(0xfff0cf55)));
    }
}
