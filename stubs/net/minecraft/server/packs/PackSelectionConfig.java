// Stand-in for Minecraft's net.minecraft.server.packs.PackSelectionConfig: only the members MMDLib calls, written from its callers.
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.Pack;

public record PackSelectionConfig(boolean required, Pack.Position defaultPosition, boolean fixedPosition) {
}
