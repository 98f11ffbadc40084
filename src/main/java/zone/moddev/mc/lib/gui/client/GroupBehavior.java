/*
 * Exposes the wrapped group element's own label as the group label, leaving all other behaviour to
 * the default element behaviour.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.Optional;

import zone.moddev.mc.lib.gui.model.Text;
import zone.moddev.mc.lib.gui.model.containers.GroupElement;

public class GroupBehavior extends DefaultElementBehavior implements GroupLabelProvider {
    private final GroupElement group;

    public GroupBehavior(GroupElement group, ElementAccess access) {
        super(access);
        this.group = group;
    }

    @Override public Optional<Text> groupLabel() {return group.label();}
}
