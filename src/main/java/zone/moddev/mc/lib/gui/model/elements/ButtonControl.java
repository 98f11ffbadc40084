/*
 * Defines what the renderer reads from a button: caption, per-value icon and label, an optional
 * badge and an enabled flag, with defaults of enabled true, no badge, and a size rule.
 */
package zone.moddev.mc.lib.gui.model.elements;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Text;
import zone.moddev.mc.lib.gui.sync.ElementStateView;

/** Shared icon, label and sizing contract for buttons. */
public interface ButtonControl extends Element {
    default boolean enabled(ElementStateView state) { return true; }
    boolean flat();
    Optional<Text> text();
    Optional<ResourceLocation> iconFor(Object value);
    Optional<Text> labelFor(Object value);
    default Optional<ResourceLocation> badge(Object value, Object maximum) { return Optional.empty(); }

    /**
     * Flat buttons are 14 by 14; captioned ones are 20 high and the caption width plus 8 wide, at
     * least 20, so a 30-wide caption gives 38; otherwise 20 by 20.
     */
    @Override default int[] measure(TextMeasure measure) {
        return flat() ? new int[] { 14, 14 } : text().isPresent()
                ? new int[] { Math.max(20, measure.width(text().get()) + 8), 20 } : new int[] { 20, 20 };
    }
}
