/*
 * Holds two 24-bit RGB visualizer colors; of returns a host's own style when it implements
 * Provider, otherwise DEFAULT.
 */
package zone.moddev.mc.lib.machine.presentation;

public record VisualizerStyle(int rangeColor, int workColor) {
    public static final VisualizerStyle DEFAULT = new VisualizerStyle(0x59FF59, 0xFFB74D);

    public VisualizerStyle {
        // A color such as 0x80FF0000 throws because its top byte is set.
        if ((rangeColor & 0xFF000000) != 0 || (workColor & 0xFF000000) != 0)
            throw new IllegalArgumentException("Visualizer colors must be 24-bit RGB");
    }

    public static VisualizerStyle of(Object host) {
        return host instanceof Provider provider ? provider.visualizerStyle() : DEFAULT;
    }

    public interface Provider {
        VisualizerStyle visualizerStyle();
    }
}
