// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about the delivery. */
public interface IPayloadContext {
    /** The sending player on the server, the local player on the client. */
    Player player();
}
