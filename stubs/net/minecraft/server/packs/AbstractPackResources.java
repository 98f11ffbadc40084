// Stand-in for Minecraft's net.minecraft.server.packs.AbstractPackResources: only the members MMDLib calls, written from its callers.
package net.minecraft.server.packs;

public abstract class AbstractPackResources implements PackResources {
    private final PackLocationInfo location;

    protected AbstractPackResources(PackLocationInfo location) {
        this.location = location;
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }
}
