// Stand-in for NeoForge's net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.network.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Collects the payload registrations; a host reads {@link #registrations()} to deliver payloads. */
public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    private final Map<ResourceLocation, PayloadRegistrar.Registration<?>> registrations = new LinkedHashMap<>();

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version, registration -> {
            if (registrations.putIfAbsent(registration.type().id(), registration) != null)
                throw new IllegalStateException("Duplicate payload registration: " + registration.type().id());
        });
    }

    public Map<ResourceLocation, PayloadRegistrar.Registration<?>> registrations() {
        return Collections.unmodifiableMap(registrations);
    }
}
