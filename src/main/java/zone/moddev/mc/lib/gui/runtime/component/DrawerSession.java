package zone.moddev.mc.lib.gui.runtime.component;

import net.minecraft.resources.ResourceLocation;

/**
 * A drawer component whose server-side session can be closed when another drawer takes its edge.
 */
public interface DrawerSession extends MenuComponent {
    ResourceLocation drawerType();

    /**
     * Called when another drawer on the same edge is activated.
     */
    void closeServer();
}
