package zone.moddev.mc.lib.gui.drawer;

import java.util.List;

/** Public contribution capability for feature-owned drawer declarations. */
public interface MachineFeatureDrawers {

    /**
     * Passed to the host's drawer settings as the feature id.
     */
    String key();

    /**
     * Returned types are not checked against registered provider types.
     */
    List<DrawerDefinition> drawers(DrawerRegistry.Context context);
}
