package zone.moddev.mc.lib.gui.load;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** Source of generated nodes for screen templates. */
@FunctionalInterface
public interface ScreenFillGenerator {
    /**
     * This is the default when no generator context is given. Any template asking for generated
     * nodes fails at that node's source and line.
     */
    ScreenFillGenerator UNAVAILABLE = (id, node) -> {
        throw new ScreenException(node.source(), node.line(), "No generator context for " + id);
    };

    List<ScreenReader.Node> generate(ResourceLocation id, ScreenReader.Node extension);

    /** Returns the generator to use for one screen; this generator by default. */
    default ScreenFillGenerator forScreen(ResourceLocation screen, ScreenReader.Node composed) {
        // Overriding this lets a generator return per-screen instances. The default shares this
        // one instance across every screen.
        return this;
    }

    /** Prepares one element node; returns it unchanged by default. */
    default ScreenReader.Node prepareElement(ResourceLocation template, ScreenReader.Node element) {
        return element;
    }

    /** Returns whether the given default node should be included; true by default. */
    default boolean includeDefault(ResourceLocation template, ScreenReader.Node node) {
        return true;
    }
}
