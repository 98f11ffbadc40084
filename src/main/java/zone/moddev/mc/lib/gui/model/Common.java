/*
 * Carries the attributes most elements share: ID, value bindings, tooltips, click and hover
 * callbacks, JEI recipe IDs, pixel offsets, source line and an optional interaction. The shorter
 * constructor and empty() fill in defaults, and the compact constructor makes the recipe list
 * immutable. Clicks groups the four click callbacks with an optional sound.
 */
package zone.moddev.mc.lib.gui.model;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Data-layer attributes shared by most elements. */
public record Common(Optional<String> id, Optional<ValueRef> value,
        Optional<ValueRef> max, Optional<Text> tooltip,
        Optional<Text> tooltipShift, Clicks clicks,
        Optional<ResourceLocation> onHover, Optional<String> hoverShows,
        List<ResourceLocation> jeiRecipes, int offsetX, int offsetY, int line,
        Optional<Interaction> interaction) {
    /**
     * Same as the canonical constructor, with no interaction.
     */
    public Common(Optional<String> id, Optional<ValueRef> value,
            Optional<ValueRef> max, Optional<Text> tooltip,
            Optional<Text> tooltipShift, Clicks clicks,
            Optional<ResourceLocation> onHover, Optional<String> hoverShows,
            List<ResourceLocation> jeiRecipes, int offsetX, int offsetY,
            int line) {
        this(id, value, max, tooltip, tooltipShift, clicks, onHover, hoverShows,
                jeiRecipes, offsetX, offsetY, line, Optional.empty());
    }

    public Common {
        // Copying gives an immutable list that rejects null entries, so later changes to the
        // caller's list do not show here.
        jeiRecipes = List.copyOf(jeiRecipes);
    }

    public static Common empty() {
        return new Common(Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), Clicks.NONE, Optional.empty(),
                Optional.empty(), List.of(), 0, 0, 0, Optional.empty());
    }

    /** Click callbacks and the optional click sound. */
    public record Clicks(Optional<ResourceLocation> click,
            Optional<ResourceLocation> rightClick,
            Optional<ResourceLocation> shiftClick,
            Optional<ResourceLocation> shiftRightClick,
            Optional<ResourceLocation> sound) {
        /**
         * All five fields empty, sound included.
         */
        public static final Clicks NONE = new Clicks(Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.empty());

        public Clicks(Optional<ResourceLocation> click,
                Optional<ResourceLocation> rightClick,
                Optional<ResourceLocation> shiftClick,
                Optional<ResourceLocation> shiftRightClick) {
            this(click, rightClick, shiftClick, shiftRightClick, Optional.empty());
        }

        /**
         * Ignores the sound, so a Clicks with only a sound reports false.
         */
        public boolean any() {
            return click.isPresent() || rightClick.isPresent()
                    || shiftClick.isPresent() || shiftRightClick.isPresent();
        }
    }
}
