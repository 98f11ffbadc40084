/*
 * Finds a processor by key and type from a host that is a FeatureHost, or a ScreenHost exposing
 * screen features; any other host, including null, yields empty.
 */
package zone.moddev.mc.lib.machine.feature;

import java.util.Optional;

import zone.moddev.mc.lib.gui.runtime.ScreenHost;

/** Discovers logic exposed through a device's feature tree. */
public final class Processors {
    private Processors() {
    }

    public static <T> Optional<T> find(Object host, String key, Class<T> type) {
        var features = host instanceof FeatureHost direct
                ? direct
                : host instanceof ScreenHost screen ? screen.screenFeatures() : null;
        return features == null ? Optional.empty() : features.findProcessor(key, type);
    }
}
