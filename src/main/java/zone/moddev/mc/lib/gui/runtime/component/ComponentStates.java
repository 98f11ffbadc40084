/*
 * Gives each declared field of an active menu component a numeric address and holds its current
 * encoded value, so component state travels as maps from address to bytes. The constructor fixes
 * the addresses from the registry schema. sample collects fresh values from components that
 * implement MenuSnapshot. apply checks an incoming delta as a whole before storing it and
 * notifying each changed owner once. All reads decode the stored bytes through the field's
 * ComponentSync.
 */
package zone.moddev.mc.lib.gui.runtime.component;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.RegistryAccess;

import zone.moddev.mc.lib.gui.sync.ElementStateValue;
import zone.moddev.mc.lib.gui.sync.ElementStates;

/**
 * Field schema and current encoded values for the synchronized state of menu components.
 */
public final class ComponentStates {
    /**
     * Caps the schema size so every address stays within BASE to BASE + MAX_FIELDS - 1, the range
     * apply accepts.
     */
    public static final int MAX_FIELDS = 4096;
    // First address of the component field range.
    private static final int BASE = -2147418112;
    private final RegistryAccess registries;

    /**
     * Pairs a component key with one of its synchronized fields.
     */
    public record Declaration(MenuComponentKey<?> component, ComponentSync<?> field) {
    }

    private final Map<MenuComponent, Map<ComponentSync<?>, Field<?>>> components = new IdentityHashMap<>();
    private final Map<Integer, Field<?>> fields = new LinkedHashMap<>();

    private final class Field<T> {
        final MenuComponent owner;
        final ComponentSync<T> definition;
        final int address;
        ElementStateValue value;

        Field(final MenuComponent owner, final ComponentSync<T> definition, final int address) {
            this.owner = owner;
            this.definition = definition;
            this.address = address;
            // Encoding the initial value runs its validity check, so an invalid initial value
            // makes construction fail.
            this.value = definition.encode(registries, definition.initial().get());
        }

        T read() {
            return definition.decode(registries, this.value);
        }
    }

    public ComponentStates(final List<Declaration> schema, final Map<MenuComponentKey<?>, MenuComponent> active,
                           final RegistryAccess registries) {
        this.registries = Objects.requireNonNull(registries);
        if (schema.size() > MAX_FIELDS) {
            throw new IllegalArgumentException("Too many component fields");
        }
        final HashSet<String> names = new HashSet<>();
        // Addresses come from the position in the full schema, not the position among active
        // components. With three declarations whose second component is inactive, the fields get
        // BASE and BASE + 2, so the same schema always yields the same addresses.
        for (int index = 0; index < schema.size(); index++) {
            final Declaration declaration = schema.get(index);
            // Uniqueness is keyed on component id plus field id, so two components may reuse a
            // field id.
            if (!names.add(declaration.component().id() + "/" + declaration.field().id())) {
                throw new IllegalArgumentException("Duplicate component field: " + declaration.field().id());
            }
            final MenuComponent owner = active.get(declaration.component());
            if (owner != null) {
                final Field<?> field = new Field<>(owner, declaration.field(), BASE + index);
                fields.put(field.address, field);
                components.computeIfAbsent(owner, key -> new IdentityHashMap<>()).put(declaration.field(), field);
            }
        }
        ElementStates.checkBudget(snapshot());
    }
    @SuppressWarnings("unchecked")
    private <T> Field<T> field(final MenuComponent owner, final ComponentSync<T> definition) {
        // Owners with no fields fall back to an empty map, so an unknown owner and an undeclared
        // field reach the same exception.
        final Field<?> field = components.getOrDefault(owner, Map.of()).get(definition);
        if (field == null) {
            throw new IllegalArgumentException("Undeclared component field: " + definition.id());
        }
        return (Field<T>) field;
    }

    public <T> T get(final MenuComponent owner, final ComponentSync<T> field) {
        return this.field(owner, field).read();
    }

    public Map<Integer, ElementStateValue> snapshot() {
        final LinkedHashMap<Integer, ElementStateValue> result = new LinkedHashMap<>();
        this.fields.forEach((address, field) -> result.put(address, field.value));
        return Map.copyOf(result);
    }

    /** Samples every snapshotting component, applies the result and returns the full state. */
    public Map<Integer, Object> sample(final Collection<MenuComponent> sources) {
        final LinkedHashMap<Integer, Object> sampled = new LinkedHashMap<>();
        for (final MenuComponent source : sources) {
            if (source instanceof final MenuSnapshot sampler) {
                sampler.snapshot(new ComponentSnapshot() {
                    @Override
                    public <T> void put(ComponentSync<T> definition, T value) {
                        final Field<T> field = ComponentStates.this.field(source, definition);
                        // Putting the same field twice throws before anything is applied; fields a
                        // component does not put keep their stored values.
                        if (sampled.putIfAbsent(field.address, definition.encode(registries, value)) != null) {
                            throw new IllegalArgumentException("Component sampled a field twice: " + definition.id());
                        }
                    }
                });
            }
        }
        this.apply(sampled);
        return new LinkedHashMap<>(this.snapshot());
    }

    public void apply(final Map<Integer, ?> delta) {
        final LinkedHashMap<Integer, ElementStateValue> accepted = new LinkedHashMap<>();
        delta.forEach((address, value) -> {
            // Addresses outside the component range are skipped, so a delta that also carries
            // other element state can be passed in whole; an address inside the range with no
            // active field throws.
            if (address < BASE || address >= BASE + MAX_FIELDS) return;
            final Field<?> field = this.fields.get(address);
            if (field == null) throw new IllegalArgumentException("Unknown component field address");
            if (value instanceof final ElementStateValue encoded) {
                // Decoding here only checks size, validity and trailing bytes; the decoded value
                // is discarded.
                field.definition.decode(registries, encoded);
                accepted.put(address, encoded);
            } else throw new IllegalArgumentException("Invalid component state envelope");
        });
        // Validate the complete candidate frame before mutating any field or notifying components.
        final LinkedHashMap<Integer, ElementStateValue> combined =
                new LinkedHashMap<>(this.snapshot());
        combined.putAll(accepted);
        ElementStates.checkBudget(combined);
        // An identity set, so each changed component is notified once even when several of its
        // fields changed.
        final Set<MenuComponent> changed = Collections.newSetFromMap(new IdentityHashMap<>());
        accepted.forEach((address, encoded) -> {
            final Field<?> field = this.fields.get(address);
            // Values equal to the stored bytes are neither written nor reported as changes.
            if (!encoded.equals(field.value)) {
                field.value = encoded;
                changed.add(field.owner);
            }
        });
        for (final MenuComponent component : changed) {
            if (component instanceof final MenuSnapshot target) {
                // The view reads through get, so the component sees the current value of every
                // field it owns, not just the changed ones.
                target.applied(new ComponentStateView() {
                    @Override
                    public <T> T get(ComponentSync<T> field) {
                        return ComponentStates.this.get(component, field);
                    }
                });
            }
        }
    }
}
