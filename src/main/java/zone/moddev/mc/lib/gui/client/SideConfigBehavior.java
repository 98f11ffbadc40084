/*
 * Handles input and tooltips for a side configuration widget. A click in the header strip cycles
 * which group of faces is being edited, and each of the six face buttons sends a cycle-face action
 * for the current group. Modes and disabled faces come from the shared presentation state, stored
 * as six entries per group.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.List;

import net.minecraft.network.chat.Component;

import zone.moddev.mc.lib.api.capabilities.FaceMask;
import zone.moddev.mc.lib.api.capabilities.IoMode;
import zone.moddev.mc.lib.api.capabilities.RelativeFace;
import zone.moddev.mc.lib.gui.layout.Rect;
import zone.moddev.mc.lib.gui.model.elements.SideConfigElement;

public class SideConfigBehavior extends DefaultElementBehavior implements SideConfigPresentation {
    private final SideConfigElement config;
    /**
     * Index of the group being edited; it is kept only in this behaviour and is not written to the
     * shared state.
     */
    private int group;

    public SideConfigBehavior(SideConfigElement config, ElementAccess access) {
        super(access);
        this.config = config;
    }

    public int selection() {
        return group;
    }

    public int sideMode(int group, int face) {
        // Modes form one flat list with six faces per group, so group 1, face 2 reads index 8.
        return access.presentation().state().get(config, SideConfigElement.MODES).get(group * 6 + face);
    }

    public boolean faceAvailable(int group, int face) {
        return FaceMask.available(access.presentation().state().get(config, SideConfigElement.DISABLED_FACES).get(group), face);
    }

    protected Click click(double ux, double uy, int button) {
        Rect r = access.bounds();
        if (uy < r.y() + 20) {
            // Any click in the top 20 pixels advances the group and wraps at the end; with 3
            // groups, group 2 becomes 0.
            group = (group + 1) % config.groups().size();
            return Click.CONSUME;
        }
        for (int i = 0; i < 6; i++)
            if (config.face(r, i).contains(ux, uy)) {
                // A click on an unavailable face sends nothing but is still consumed, so it does
                // not fall through. The action argument uses the same group*6+face index.
                if (faceAvailable(group, i))
                    access.click(SideConfigElement.CYCLE_FACE, button, group * 6 + i);
                return Click.CONSUME;
            }
        return Click.PASS;
    }

    public List<Component> tooltip(int ux, int uy) {
        // The tooltip names the hovered face, then gives either its current mode or its
        // unavailable state. The mode value is used directly as an IoMode ordinal, and outside
        // every face the list is empty.
        for (int i = 0; i < 6; i++)
            if (config.face(access.bounds(), i).contains(ux, uy))
                return List.of(Component.translatable("screen.mmdlib.face." + RelativeFace.values()[i].getSerializedName()), Component.translatable(faceAvailable(group, i) ? "screen.mmdlib.mode." + IoMode.values()[sideMode(group, i)].getSerializedName() : "screen.mmdlib.face.unavailable"));
        return List.of();
    }
}
