// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: only the members MMDLib calls, written from its callers.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(ServerLevel level, BlockPos pos, float yRot) {
        super(level, pos, yRot);
    }

    /** The open menu's changes go out each tick; a menu no longer valid closes. */
    @Override
    public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
        if (!containerMenu.stillValid(this)) closeContainer();
    }

    /** The client is told (ClientboundContainerClosePacket), then the menu closes here. */
    @Override
    public void closeContainer() {
        if (containerMenu != inventoryMenu) net.neoforged.fml.startup.LoopbackConnection.containerClosed(this, containerMenu.containerId);
        doCloseContainer();
    }

    /** The menu closes without telling the client (the client asked for it). */
    public void doCloseContainer() {
        super.closeContainer();
    }

    /** The client is told to open the menu, with the extra data written here. */
    @Override
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider,
                                          java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
        var id = super.openMenu(provider, extraData);
        if (id.isPresent()) net.neoforged.fml.startup.LoopbackConnection.openScreen(this, containerMenu, provider.getDisplayName(), extraData);
        return id;
    }
}
