package zone.moddev.mc.lib.gui.value;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * Registry of static GUI value types and runtime resolver for dynamic inputs.
 *
 * <p>Values are resolved to a type by their runtime Java class, falling back to
 * the most specific assignable registered class for types that allow subtypes.
 */
public final class ValueTypeRegistry {
    /** Built-in registry for static registration. */
    public static final ValueTypeRegistry GLOBAL = builtins();

    private final Map<ResourceLocation, ValueType<?>> types = new TreeMap<>();
    private final Map<Class<?>, ValueType<?>> javaTypes = new HashMap<>();
    /**
     * Caches resolution results, including empty ones. Ambiguity errors are not cached and are
     * thrown again on every call.
     */
    private final Map<Class<?>, Optional<ValueType<?>>> resolved = new HashMap<>();
    private boolean frozen;

    /** Creates and populates a registry with library-provided types. */
    public static ValueTypeRegistry builtins() {
        ValueTypeRegistry registry = new ValueTypeRegistry();
        ValueTypes.register(registry);
        return registry;
    }

    /** Registers one stable id and all of its Java input classes. */
    public synchronized <T> ValueType<T> register(ValueType<T> type) {
        Objects.requireNonNull(type);
        if (frozen) throw new IllegalStateException("GUI value types are frozen; register during mod construction");
        if (types.containsKey(type.id())) throw new IllegalArgumentException("Duplicate GUI value type: " + type.id());
        // All Java types are checked before any map is changed, so a rejected type leaves the
        // registry untouched.
        for (var javaType : type.javaTypes())
            if (javaTypes.containsKey(javaType))
                throw new IllegalArgumentException("Duplicate GUI Java type: " + javaType.getName());
        types.put(type.id(), type);
        type.javaTypes().forEach(javaType -> javaTypes.put(javaType, type));
        // A new type can change subtype matches or make them ambiguous, so earlier results cannot
        // be reused.
        resolved.clear();
        return type;
    }

    /** Prevents further registrations. */
    public synchronized void freeze() { frozen = true; }

    /** Requires a registered value type by id. */
    public synchronized ValueType<?> require(ResourceLocation id) {
        var type = types.get(id);
        if (type == null) throw new IllegalArgumentException("Unknown GUI value type: " + id);
        return type;
    }

    /** Returns all types exposed to bindings. */
    public synchronized Set<ValueType<?>> bindingTypes() {
        LinkedHashSet<ValueType<?>> result = new LinkedHashSet<>();
        // Types come from a TreeMap and go into a LinkedHashSet, so the set iterates in id order.
        types.values().stream().filter(ValueType::bindable).forEach(result::add);
        return Collections.unmodifiableSet(result);
    }

    /** Resolves the binding type for a Java class, if exactly one is available. */
    public Optional<ValueType<?>> binding(Class<?> javaType) {
        return resolve(javaType).filter(ValueType::bindable);
    }

    /** Resolves a Java class to one exact or most-specific assignable value type. */
    public synchronized Optional<ValueType<?>> resolve(Class<?> javaType) {
        Optional<ValueType<?>> cached = resolved.get(javaType);
        if (cached != null) return cached;
        // Exact lookup also finds primitive classes such as int.class. getClass() never returns
        // those, so they only matter when resolving declared types.
        ValueType<?> exact = javaTypes.get(javaType);
        if (exact != null) return Optional.of(exact);
        // Only types that allow subtypes take part here. Candidates are the registered classes
        // that javaType can be assigned to.
        List<Class<?>> matches = javaTypes.keySet().stream()
                .filter(c -> javaTypes.get(c).subtypes() && c.isAssignableFrom(javaType)).toList();
        // A candidate is kept only if no other candidate is a subtype of it. For example, an
        // ArrayList matches Collection and resolves to TEXT_LIST. An AtomicInteger gets no NUMBER
        // match because that type disallows subtypes.
        List<ValueType<?>> specific = matches.stream()
                .filter(c -> matches.stream().noneMatch(other -> c != other && c.isAssignableFrom(other)))
                .map(javaTypes::get).distinct()
                .sorted(Comparator.comparing(ValueType::id)).toList();
        // For example, a class that implements two unrelated registered interfaces gets two
        // survivors and fails here.
        if (specific.size() > 1)
            throw new IllegalArgumentException("Ambiguous GUI value type for " + javaType.getName() + ": " + specific);
        var result = specific.stream().findFirst();
        resolved.put(javaType, result);
        return result;
    }

    private ValueType<?> typeOf(Object value) {
        return resolve(value.getClass()).orElseThrow(() -> new IllegalArgumentException("Unsupported GUI value: " + value.getClass().getName()));
    }

    /** Snapshots a value with its resolved type. */
    public Object snapshot(Object value, RegistryAccess registries) {
        return value == null ? null : typeOf(value).snapshot(value, registries);
    }

    /** Compares values using the resolved type's equality operation. */
    public boolean equal(Object left, Object right) {
        // null is equal only to null.
        if (left == null || right == null) return left == right;
        var type = typeOf(left);
        // Values that resolve to different types are never equal. For example, Integer 1 (WHOLE)
        // and Double 1.0 (DECIMAL) are unequal.
        return type == typeOf(right) && type.equal(left, right);
    }

    /** Writes a nullable value, schema id and versioned payload. */
    public void write(RegistryFriendlyByteBuf buffer, Object value) {
        // Wire order is the presence flag, type id, version varint and length-prefixed payload.
        // read consumes the same order.
        buffer.writeBoolean(value != null);
        if (value == null) return;
        var type = typeOf(value);
        var bytes = type.encode(buffer.registryAccess(), value);
        buffer.writeResourceLocation(type.id());
        buffer.writeVarInt(type.version());
        buffer.writeByteArray(bytes);
    }

    /** Reads a nullable value and validates type version and payload shape. */
    public Object read(RegistryFriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) return null;
        // An unknown id throws before the version or payload is read.
        var type = require(buffer.readResourceLocation());
        if (buffer.readVarInt() != type.version())
            throw new IllegalArgumentException("GUI value schema mismatch: " + type.id());
        // The length prefix is capped at the type's maxBytes before any array is allocated.
        return type.decode(buffer.registryAccess(), buffer.readByteArray(type.maxBytes()));
    }

    /** Deterministic SHA-256 fingerprint of all registered type schemas. */
    public synchronized String fingerprint() {
        try {
            // types is a TreeMap, so entries are joined in id order and the hash does not depend
            // on registration order.
            var schema = types.values().stream().map(ValueType::schema).toList().toString();
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(schema.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform is required to provide SHA-256.
            throw new AssertionError(impossible);
        }
    }
}
