// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: only the members MMDLib calls, written from its callers.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** The client's own player; it is the stand-in Player in a client level. */
public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, BlockPos pos, float yRot) {
        super(level, pos, yRot);
    }

    /** The server is told (ServerboundContainerClosePacket), then the client's menu closes. */
    @Override
    public void closeContainer() {
        net.neoforged.fml.startup.LoopbackConnection.closeContainer(containerMenu.containerId);
        super.closeContainer();
    }

    /** The server closed the menu: it closes here without telling the server. */
    public void clientSideCloseContainer() {
        super.closeContainer();
    }
}
