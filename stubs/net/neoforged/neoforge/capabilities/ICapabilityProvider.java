// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.ICapabilityProvider: only the members MMDLib calls, written from its callers.
package net.neoforged.neoforge.capabilities;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    T getCapability(O object, C context);
}
