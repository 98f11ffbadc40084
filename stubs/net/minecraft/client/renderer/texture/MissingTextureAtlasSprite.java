// Stand-in for Minecraft's net.minecraft.client.renderer.texture.MissingTextureAtlasSprite: only the members MMDLib calls, written from its callers.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public final class MissingTextureAtlasSprite {
    private static final ResourceLocation MISSING_TEXTURE_LOCATION = ResourceLocation.withDefaultNamespace("missingno");

    private MissingTextureAtlasSprite() {}

    public static ResourceLocation getLocation() {
        return MISSING_TEXTURE_LOCATION;
    }
}
