// Stand-in for Minecraft's net.minecraft.advancements.AdvancementHolder: only the members MMDLib calls, written from its callers.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id) {
}
