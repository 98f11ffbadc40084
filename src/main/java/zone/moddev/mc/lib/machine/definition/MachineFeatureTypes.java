/*
 * Keeps a registry from feature type ID to its allowed option keys and, for non-built-in types, a
 * factory that builds the feature for a screen host. Built-ins are entered during class
 * initialization without a factory, and register adds the others. Lookups and registrations hold
 * the class lock. An unknown ID throws IllegalArgumentException.
 */
package zone.moddev.mc.lib.machine.definition;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.resources.ResourceLocation;

import zone.moddev.mc.lib.gui.drawer.BuiltinDrawers;
import zone.moddev.mc.lib.gui.runtime.ScreenHost;
import zone.moddev.mc.lib.machine.feature.MachineFeature;

public final class MachineFeatureTypes {
	private record Type(Set<String> options, BiFunction<MachineFeatureDefinition, ScreenHost, MachineFeature<?>> factory) {}
	private static final Map<ResourceLocation, Type> TYPES = new HashMap<>();
	static {
		builtin(BuiltinDrawers.REDSTONE, Set.of("pause", "default-mode", "comparator-source"));
		builtin(BuiltinDrawers.UPGRADES, Set.of("gearbox", "capacitor", "gearbox-slot", "capacitor-slot", "range-slots", "range-storage", "legacy-layout"));
		for(ResourceLocation type : Set.of(BuiltinDrawers.SIDES, BuiltinDrawers.STATS, BuiltinDrawers.INFO, BuiltinDrawers.CURIOS, BuiltinDrawers.BACKPACK, BuiltinDrawers.POPOUT, BuiltinDrawers.SIDE_TAB))
			builtin(type, Set.of());
	}
	private MachineFeatureTypes() {}
	private static void builtin(ResourceLocation id, Set<String> options) { TYPES.put(id, new Type(options, null)); }
	/**
	 * Rejects a null ID or factory and any ID already present, built-in ones included; the option
	 * set is copied.
	 */
	public static synchronized void register(ResourceLocation id, Set<String> options, BiFunction<MachineFeatureDefinition, ScreenHost, MachineFeature<?>> factory) {
		Type type = new Type(Set.copyOf(options), Objects.requireNonNull(factory));
		if(TYPES.putIfAbsent(Objects.requireNonNull(id), type) != null) throw new IllegalArgumentException("Duplicate machine feature type: " + id);
	}
	static synchronized Set<String> options(ResourceLocation id) { return type(id).options(); }
	/**
	 * True means the type has no factory, so create returns null for it.
	 */
	static synchronized boolean builtin(ResourceLocation id) { return type(id).factory() == null; }
	public static MachineFeature<?> create(MachineFeatureDefinition definition, ScreenHost host) {
		Type type;
		// Only the lookup holds the lock; the factory runs after it is released.
		synchronized(MachineFeatureTypes.class) { type = type(definition.type()); }
		if(!definition.enabled() || type.factory() == null) return null;
		MachineFeature<?> feature = Objects.requireNonNull(type.factory().apply(definition, host));
		// The built feature's key must equal the definition ID, or creation fails.
		if(!definition.id().equals(feature.key())) throw new IllegalArgumentException("Feature key must match its ID: " + definition.id());
		return feature;
	}
	private static Type type(ResourceLocation id) {
		Type type = TYPES.get(id);
		if(type == null) throw new IllegalArgumentException("Unknown machine feature type: " + id);
		return type;
	}
}
