/*
 * Collects named groups of payload declarations and installs them into NeoForge's payload
 * registration event. Each register call runs a declaration callback against a fresh collector and
 * rejects payload ids repeated within the group or taken by an earlier group. Groups are kept
 * sorted by id string. The first freeze fixes the list, after which register refuses. Install
 * freezes, then hands each group's payloads to a registrar opened with that group's version.
 */
package zone.moddev.mc.lib.gui.runtime.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Final, deterministically-merged pre-start declarations of every runtime payload.
 */
public final class NetworkRegistry {
    public interface Registrar {
        <T extends CustomPacketPayload> void playToServer(CustomPacketPayload.Type<T> type,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler);

        <T extends CustomPacketPayload> void playToClient(CustomPacketPayload.Type<T> type,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler);
    }

    public enum Direction { TO_SERVER, TO_CLIENT }

    public record Payload<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
                                                         StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                         IPayloadHandler<T> handler, Direction direction) {
        /**
         * All four parts are required, so a null fails when the record is built rather than at
         * install.
         */
        public Payload { Objects.requireNonNull(type); Objects.requireNonNull(codec); Objects.requireNonNull(handler); Objects.requireNonNull(direction); }
        @SuppressWarnings("unchecked")
        void install(PayloadRegistrar registrar) {
            // Raw casts drop the generic link so the parts can be passed to the registrar. The
            // generic constructor already forced type, codec and handler to agree on T.
            if (direction == Direction.TO_SERVER) registrar.playToServer((CustomPacketPayload.Type) type, (StreamCodec) codec, (IPayloadHandler) handler);
            else registrar.playToClient((CustomPacketPayload.Type) type, (StreamCodec) codec, (IPayloadHandler) handler);
        }
    }

    public record Contributor(ResourceLocation id, String version, List<Payload<?>> payloads) {
        public Contributor { payloads = List.copyOf(payloads); }
    }

    private static final class Collector implements Registrar {
        private final List<Payload<?>> payloads = new ArrayList<>();
        /**
         * Set once the callback returns or throws, so a Registrar the callback kept can no longer
         * add payloads.
         */
        private boolean closed;
        private <T extends CustomPacketPayload> void add(CustomPacketPayload.Type<T> type,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
                Direction direction) {
            if (closed) throw new IllegalStateException("Network declaration is closed");
            payloads.add(new Payload<>(type, codec, handler, direction));
        }
        @Override public <T extends CustomPacketPayload> void playToServer(CustomPacketPayload.Type<T> type,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
            add(type, codec, handler, Direction.TO_SERVER);
        }
        @Override public <T extends CustomPacketPayload> void playToClient(CustomPacketPayload.Type<T> type,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
            add(type, codec, handler, Direction.TO_CLIENT);
        }
    }

    /**
     * Built during class initialisation, so the built-in groups are already present before any
     * other code can register on GLOBAL.
     */
    public static final NetworkRegistry GLOBAL = builtins();
    /**
     * Keyed by the id's string form, so freeze and install walk the groups in the same order
     * however they were registered.
     */
    private final Map<ResourceLocation, Contributor> contributors = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
    /**
     * Payload ids of every accepted group, used to reject an id reused by a later group.
     */
    private final Set<ResourceLocation> payloadIds = new HashSet<>();
    private List<Contributor> frozen;

    public static NetworkRegistry builtins() {
        NetworkRegistry registry = new NetworkRegistry();
        BuiltinNetworks.register(registry);
        return registry;
    }

    public synchronized void register(ResourceLocation id, String version, Consumer<Registrar> declare) {
        if (frozen != null) throw new IllegalStateException("Network registry is frozen");
        Objects.requireNonNull(id); Objects.requireNonNull(version); Objects.requireNonNull(declare);
        if (version.isBlank()) throw new IllegalArgumentException("Network version must not be blank");
        if (contributors.containsKey(id)) throw new IllegalArgumentException("Duplicate network contributor: " + id);
        Collector collector = new Collector();
        // The finally closes the collector even when the callback throws, and in that case nothing
        // is stored.
        try { declare.accept(collector); } finally { collector.closed = true; }
        HashSet<ResourceLocation> ids = new HashSet<>();
        for (Payload<?> payload : collector.payloads) {
            ResourceLocation name = payload.type().id();
            // Example: a group declaring mmdlib:a twice fails on the second ids.add. A group
            // reusing an earlier group's id fails on payloadIds. All checks finish before anything
            // is stored, so the registry stays unchanged.
            if (!ids.add(name) || payloadIds.contains(name))
                throw new IllegalArgumentException("Duplicate network payload: " + name);
        }
        contributors.put(id, new Contributor(id, version, collector.payloads));
        payloadIds.addAll(ids);
    }

    public synchronized List<Contributor> freeze() {
        // The first call snapshots the groups; later calls return that same list.
        if (frozen == null) frozen = List.copyOf(contributors.values());
        return frozen;
    }

    /**
     * Freezing first means no group can be added once installation has begun.
     */
    public void install(RegisterPayloadHandlersEvent event) {
        for (Contributor contributor : freeze()) {
            PayloadRegistrar registrar = event.registrar(contributor.version());
            for (Payload<?> payload : contributor.payloads()) payload.install(registrar);
        }
    }
}
