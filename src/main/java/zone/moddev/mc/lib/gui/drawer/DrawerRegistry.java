/*
 * Holds drawer providers keyed by type and merges their output with feature-contributed drawers
 * into one checked, ordered list for a screen. Providers sit in a TreeMap ordered by the string
 * form of their key, so resolve calls them in a stable order. register, replace and resolve all
 * synchronize on the registry. resolve first gathers provider and feature contributions, then
 * checks tab ownership, applies host settings, rejects duplicate edge and id pairs, and sorts by
 * placement order.
 */
package zone.moddev.mc.lib.gui.drawer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.layout.TextMeasure;
import zone.moddev.mc.lib.gui.model.Element;
import zone.moddev.mc.lib.gui.model.Screen;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.machine.feature.FeatureHost;

/**
 * Registry of drawer providers. Providers contribute declarative drawer metadata;
 * drawer identity and tab mapping are validated when resolving.
 */
public final class DrawerRegistry {

    /**
     * Screen and text are required, while host may be null, as in legacy contexts. Set.copyOf
     * gives an immutable enabled set and throws if the set or any entry is null.
     */
    public record Context(Screen screen, TextMeasure text, ScreenHost host, Set<ResourceLocation> enabled) {
        public Context {
            Objects.requireNonNull(screen);
            Objects.requireNonNull(text);
            enabled = Set.copyOf(enabled);
        }

        public Context(Screen screen, TextMeasure text, ScreenHost host) {
            this(screen, text, host, Set.of());
        }
    }

    /**
     * Built once when the class loads, from the built-in providers only.
     */
    public static final DrawerRegistry GLOBAL = builtins();

    private final Map<ResourceLocation, Function<Context, List<DrawerDefinition>>> providers = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));

    public static DrawerRegistry builtins() {
        var registry = new DrawerRegistry();
        BuiltinDrawers.register(registry);
        return registry;
    }

    /**
     * A second registration of the same type throws; use replace to swap an existing provider.
     */
    public synchronized void register(ResourceLocation type,
                                      Function<Context, List<DrawerDefinition>> provider) {
        Objects.requireNonNull(type);
        Objects.requireNonNull(provider);
        if (providers.putIfAbsent(type, provider) != null) throw new IllegalArgumentException("Duplicate drawer provider: " + type);
    }

    public synchronized void replace(ResourceLocation type,
                                     Function<Context, List<DrawerDefinition>> provider) {
        // Only a type that is already registered can be replaced, so replace never adds a
        // provider.
        if (!providers.containsKey(type)) throw new IllegalArgumentException("Unknown drawer provider: " + type);
        providers.put(type, Objects.requireNonNull(provider));
    }

    public synchronized List<DrawerDefinition> resolve(Context context) {
        var contributions = new ArrayList<Contribution>();
        for (var entry : providers.entrySet()) {
            // List.copyOf snapshots each result and throws on a null list or null entries. A
            // provider may only emit definitions of its own key.
            for (var definition : List.copyOf(entry.getValue().apply(context))) {
                if (!definition.type().equals(entry.getKey())) {
                    throw new IllegalArgumentException("Drawer provider returned another type: " + definition.type());
                }
                // Provider drawers carry a null feature id, which is what screenDrawerSettings
                // receives for them.
                contributions.add(new Contribution(null, definition));
            }
        }
        var host = context.host();
        FeatureHost features = host == null ? null : host.screenFeatures();
        if (features != null) {
            // Feature drawers are tagged with the contributor's key and, unlike provider output,
            // are not checked for type.
            for (var contributor : features.contributors(MachineFeatureDrawers.class)) {
                for (var definition : List.copyOf(contributor.drawers(context))) {
                    contributions.add(new Contribution(contributor.key(), definition));
                }
            }
        }
        // The cap covers provider and feature drawers together and is checked before any settings
        // apply.
        if (contributions.size() > 4096) {
            throw new IllegalArgumentException("Too many drawer declarations");
        }

        var result = new ArrayList<DrawerDefinition>();
        var ids = new HashSet<String>();
        Set<Element> elements = Collections.newSetFromMap(new IdentityHashMap<>());
        for (var contribution : contributions) {
            var definition = contribution.definition();
            // An element must be one of the screen's tabs by identity and may be claimed only
            // once. This runs before settings, so a hidden drawer still claims its tab.
            definition.element().ifPresent(element -> {
                if (context.screen().tabs().stream().noneMatch(tab -> tab == element)
                        || !elements.add(element)) {
                    throw new IllegalArgumentException("Drawer element must be a unique screen tab");
                }
            });
            var settings = host == null ? DrawerSettings.DEFAULT
                    : host.screenDrawerSettings(contribution.featureId(), definition);
            if (!settings.enabled()) continue;
            var layout = settings.apply(definition);
            // Uniqueness is checked after settings and joins the final edge with the id, so two
            // drawers with the same id clash only when they end up on the same edge.
            if (!ids.add(layout.placement().edge() + "/" + layout.id())) {
                throw new IllegalArgumentException("Duplicate drawer: " + layout.id());
            }
            result.add(layout);
        }
        // Every screen tab must be claimed by some drawer, so a tab type that no provider or
        // feature handles makes resolve throw.
        for (Element tab : context.screen().tabs()) {
            if (!elements.contains(tab)) {
                throw new IllegalArgumentException("No registered drawer layout for tab: " + tab);
            }
        }
        // The sort is stable and ignores edge, so equal orders keep collection order, providers
        // first and features after; for example, upgrades at -10 come before automation at 0.
        result.sort(Comparator.comparingInt(a -> a.placement().order()));
        return List.copyOf(result);
    }

    /**
     * Builds a host-less context that enables SIDES and REDSTONE by flag. With no host,
     * host-dependent providers add nothing and every drawer gets DEFAULT settings.
     */
    public static Context legacy(Screen screen, TextMeasure text,
                                 boolean automation, boolean redstone) {
        var enabled = new HashSet<ResourceLocation>();
        if (automation) enabled.add(BuiltinDrawers.SIDES);
        if (redstone) enabled.add(BuiltinDrawers.REDSTONE);
        return new Context(screen, text, null, enabled);
    }

    private record Contribution(String featureId, DrawerDefinition definition) {
    }
}
