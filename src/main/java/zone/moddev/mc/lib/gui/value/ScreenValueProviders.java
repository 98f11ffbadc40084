package zone.moddev.mc.lib.gui.value;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Static registry that connects screen value identifiers to block-entity readers.
 *
 * <p>Use one {@link ValueType} per provider and register each provider exactly
 * once, before the registry is frozen.
 */
public final class ScreenValueProviders {

    /** Static registry access point. */
    public static final ScreenValueProviders GLOBAL = new ScreenValueProviders();

    /**
     * Provider metadata and reader.
     *
     * @param kind value descriptor used to synchronize and bind values.
     * @param reader reader returning a value compatible with {@code kind}.
     */
    public record Provider(ValueType<?> kind, Function<BlockEntity, ?> reader) {
        public Provider {
            Objects.requireNonNull(kind);
            Objects.requireNonNull(reader);
        }
    }

    /**
     * TreeMap rejects a null id on put and keeps the entries ordered by id. The snapshot returned
     * by all() does not keep that order.
     */
    private final Map<ResourceLocation, Provider> providers = new TreeMap<>();
    private boolean frozen;

    /** Registers a provider before the registry freezes. */
    public synchronized <T> void register(ResourceLocation id, ValueType<T> kind,
            Function<BlockEntity, ? extends T> reader) {
        Objects.requireNonNull(id);
        if (frozen)
            throw new IllegalStateException("Screen value providers are frozen; register during mod construction");
        // Checked before put, so the first registration of an id stays and a repeat fails loudly
        // instead of silently replacing it.
        if (providers.containsKey(id))
            throw new IllegalArgumentException("Duplicate screen value provider: " + id);
        // Provider's constructor throws on a null kind or reader, so nothing is stored in that
        // case.
        providers.put(id, new Provider(kind, reader));
    }

    /** Returns the provider registered for {@code id}, if present. */
    public synchronized Optional<Provider> get(ResourceLocation id) {
        return Optional.ofNullable(providers.get(id));
    }

    /** Returns a stable snapshot of all registered providers. */
    public synchronized Map<ResourceLocation, Provider> all() {
        // This is an unmodifiable copy, so later registrations do not show up in maps already
        // returned.
        return Map.copyOf(providers);
    }

    /** Prevents further registrations. */
    public synchronized void freeze() {
        // One-way: nothing clears the flag, so every later register call throws.
        frozen = true;
    }
}
