package zone.moddev.mc.lib.gui.model;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** One requested side-effect of a screen element: an interaction type and its target. */
public record Interaction(ResourceLocation type, String target) {
    public Interaction {
        Objects.requireNonNull(type);
        // target is never null. ScreenXml passes "" when no interaction-target is given.
        Objects.requireNonNull(target);
    }
}
