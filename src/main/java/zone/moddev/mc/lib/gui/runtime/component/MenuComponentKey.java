package zone.moddev.mc.lib.gui.runtime.component;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * Stable typed identity for one optional menu component. Replacing a registration requires the
 * same key it was registered with.
 */
public record MenuComponentKey<T extends MenuComponent>(ResourceLocation id, Class<T> type) {
    /**
     * Equality covers both id and type, so replace() rejects a key with the same id but a
     * different class.
     */
    public MenuComponentKey {
        Objects.requireNonNull(id);
        Objects.requireNonNull(type);
    }
}
