/*
 * Registry mapping drawer definition types to factories that build Drawer instances for a screen.
 * GLOBAL starts with the built-in drawers. register adds a new type, replace swaps an existing
 * one, validate checks definitions up front, and create builds, verifies and attaches a drawer.
 * All registry methods are synchronized on the instance.
 */
package zone.moddev.mc.lib.gui.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiFunction;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.drawer.BuiltinDrawers;
import zone.moddev.mc.lib.gui.drawer.DrawerDefinition;

public final class DrawerFactories {
    /**
     * builtins() builds a new registry on each call; GLOBAL is the one shared instance.
     */
    public static final DrawerFactories GLOBAL = builtins();
    private final Map<ResourceLocation, BiFunction<MachineScreen, DrawerDefinition, Drawer>> factories = new HashMap<>();
    /**
     * Weak set of every drawer handed out, used to reject a factory that returns the same instance
     * twice while letting discarded drawers be collected.
     */
    private final Set<Drawer> issued = Collections.newSetFromMap(new WeakHashMap<>());

    public static DrawerFactories builtins() {
        DrawerFactories registry = new DrawerFactories();
        registry.register(BuiltinDrawers.STATS, StatsDrawer::new);
        registry.register(BuiltinDrawers.UPGRADES, UpgradesDrawer::new);
        registry.register(BuiltinDrawers.BACKPACK, (screen, definition) -> new ContainerDrawer(screen, definition, false));
        registry.register(BuiltinDrawers.CURIOS, (screen, definition) -> new ContainerDrawer(screen, definition, true));
        registry.register(BuiltinDrawers.SIDES, SideConfigDrawer::new);
        registry.register(BuiltinDrawers.REDSTONE, RedstoneDrawer::new);
        registry.register(BuiltinDrawers.POPOUT, PopoutDrawer::new);
        return registry;
    }

    public synchronized void register(ResourceLocation type, BiFunction<MachineScreen, DrawerDefinition, Drawer> factory) {
        Objects.requireNonNull(type);
        Objects.requireNonNull(factory);
        if (factories.putIfAbsent(type, factory) != null) {
            throw new IllegalArgumentException("Duplicate drawer factory: " + type);
        }
    }

    public synchronized void replace(ResourceLocation type, BiFunction<MachineScreen, DrawerDefinition, Drawer> factory) {
        if (!factories.containsKey(type)) {
            throw new IllegalArgumentException("Unknown drawer factory: " + type);
        }
        factories.put(type, Objects.requireNonNull(factory));
    }

    public synchronized void validate(List<DrawerDefinition> definitions) {
        for (DrawerDefinition definition : definitions) {
            // Only interactive definitions need a client factory; the others pass even with an
            // unknown type.
            if (definition.interactive() && !factories.containsKey(definition.type())) {
                throw new IllegalArgumentException("No client drawer factory registered for " + definition.type());
            }
        }
    }

    synchronized Drawer create(MachineScreen screen, DrawerDefinition definition) {
        var factory = factories.get(definition.type());
        if (factory == null) {
            throw new IllegalArgumentException("No client drawer factory registered for " + definition.type());
        }
        Drawer drawer = Objects.requireNonNull(factory.apply(screen, definition), "Drawer factory returned null");
        // The drawer must be built for this exact screen and must be new: issued.add returns false
        // for an instance already issued, for example a factory that caches and returns one
        // drawer.
        if (drawer.screen != screen || !issued.add(drawer)) {
            throw new IllegalArgumentException("Drawer factories must create fresh instances for this screen");
        }
        // Attaching last means definition() succeeds only on drawers that passed these checks.
        drawer.attach(definition);
        return drawer;
    }
}
